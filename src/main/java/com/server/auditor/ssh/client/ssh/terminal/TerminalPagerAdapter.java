/*
 * Supplies the pages of a ViewPager of terminal tabs, one TerminalSession fragment per session id.
 * In multi-tab mode, the ordered sessionIds list sets the page count, each page's session and its
 * title. Titles come from the active connection that SessionManager holds. Otherwise a single page
 * shows singleSessionId. addTerminalFragment and removeTerminalFragmentWithNotify edit the list
 * and call notifyDataSetChanged; getItemPosition then compares each live fragment's list index
 * with the position it was instantiated at, to decide whether the fragment is kept or rebuilt.
 * instantiateItem and destroyItem keep a position-to-fragment map that getFragmentAt reads, and
 * they tell the listener when a page appears.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

public class TerminalPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    /**
     * Live fragments keyed by the pager position they were instantiated at; instantiateItem adds
     * entries and destroyItem removes them.
     */
    private SparseArray<TerminalSession> fragments = new SparseArray<TerminalSession>();
    /**
     * Session ids in tab order, so in multi-tab mode an id's index is its page position; this is a
     * copy of the constructor's list.
     */
    private List<Integer> sessionIds = new ArrayList<Integer>();
    private int singleSessionId;
    /**
     * Read once from AppSettings at construction, so a later settings change does not affect this
     * adapter.
     */
    private boolean multiTabMode;
    private PageInstantiatedListener listener;

    public TerminalPagerAdapter(FragmentManager fm, Context context, List<Integer> sessionIds, int singleSessionId,
                                PageInstantiatedListener listener) {
        super(fm);
        this.context = context;
        this.multiTabMode = AppSettings.getInstance().isMultiTabModeEnabled();
        this.singleSessionId = singleSessionId;
        this.sessionIds.addAll(sessionIds);
        this.listener = listener;
    }

    @Override
    public int getItemPosition(Object object) {
        Timber.d("getItemPosition() called with: object = [%s]", object);
        if (object instanceof TerminalSession) {
            TerminalSession fragment = (TerminalSession) object;
            int sessionId = fragment.getSessionId();

            // A fragment is kept only if its session still sits at the position it was created
            // for; after a removal, the later sessions shift left, no longer match, and are
            // rebuilt.
            if (sessionIds.indexOf(sessionId) == fragments.keyAt(fragments.indexOfValue(fragment))) {
                Timber.v("getItemPosition() returns POSITION_UNCHANGED");
                // -1 is PagerAdapter.POSITION_UNCHANGED; the -2 below is POSITION_NONE.
                return -1;
            }
        }

        Timber.v("getItemPosition() returns POSITION_NONE");
        return -2;
    }

    @Override
    public int getCount() {
        return multiTabMode ? sessionIds.size() : 1;
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    public TerminalSession getFragment(int position) {
        // A position past the end falls back to the last session, and an empty list gives a
        // TerminalSession built with no session id; each call creates a new fragment.
        return multiTabMode ?
                (sessionIds.size() > position ? TerminalSession.newInstance(sessionIds.get(position)) :
                        (sessionIds.size() > 0) ?
                                TerminalSession.newInstance(sessionIds.get(sessionIds.size() - 1))
                                : new TerminalSession()) :
                TerminalSession.newInstance(singleSessionId);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String tabTitle = "";
        if (position >= sessionIds.size()) {
            return tabTitle;
        }

        int sessionId = sessionIds.get(position);
        ActiveConnection session = SessionManager.getInstance().getActiveConnection(sessionId);

        // The title stays empty when no matching active connection exists for this id.
        if (session == null || session.getId() != sessionId) {
            return tabTitle;
        }

        if (!TextUtils.isEmpty(session.getAlias())) {
            tabTitle = session.getAlias();
        } else if (session.getHostId() != null) {
            HostDBModel host = AppComponent.getInstance().getHostsDBAdapter().getItemByLocalId(session.getHostId());
            tabTitle = host == null ? "" : host.getTitle();
        }

        URI uri = session.getUri();
        if (TextUtils.isEmpty(tabTitle) && uri != null) {
            tabTitle = session.getType() == ConnectionType.local ? context.getString(R.string.local_alias_hint) :
                    uri.getAuthority();
        }

        return tabTitle;
    }

    public int getSingleSessionId() {
        return singleSessionId;
    }

    public TerminalSession getFragmentAt(int position) {
        return fragments != null ? fragments.get(position) : null;
    }

    public void addTerminalFragment(int sessionId) {
        Timber.d("addTerminalFragment() called with: sessionId = [%d]", sessionId);
        sessionIds.add(sessionIds.size(), sessionId);
        notifyDataSetChanged();
    }

    public void removeTerminalFragmentWithNotify(int position) {
        Timber.d("removeTerminalFragmentWithNotify() called with: position = [%d]", position);
        // List.remove(int) removes by index here, not by session id.
        sessionIds.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Timber.d("instantiateItem() called with: container = [%s], position = [%d]", container, position);
        TerminalSession fragment = (TerminalSession) super.instantiateItem(container, position);
        // super returns the fragment already created for this position or builds one through
        // getItem; it is recorded before the listener runs, so getFragmentAt works inside the
        // callback.
        fragments.put(position, fragment);

        if (listener != null) {
            listener.onPageInstantiated(position);
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Timber.d("destroyItem() called with: container = [%s], position = [%d], object = [%s]",
                container, position, object);

        // Dropped from the map first, so getFragmentAt stops returning the fragment once its page
        // is destroyed.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public interface PageInstantiatedListener {
        void onPageInstantiated(int position);
    }
}
