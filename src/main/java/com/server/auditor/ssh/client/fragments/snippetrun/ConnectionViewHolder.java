/*
 * Renders one terminal connection as a RecyclerView row: address and alias, an OS icon, a live
 * terminal preview bitmap and, in compact mode, a run status with exit code. bindContent casts the
 * item and calls bindConnection, which runs setAddress, loadOsImage, setDescription, updatePreview
 * and, only when compact, updateStatus in that order, so later steps overwrite the footer text and
 * background set by earlier ones. Session state comes from SessionManager, keyed by the connection
 * id narrowed to int.
 */
package com.server.auditor.ssh.client.fragments.snippetrun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.colors.ColorSchemes;
import com.valmenex.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.holder.BaseItemHolder;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.service.SessionServiceInfo;
import com.server.auditor.ssh.client.utils.NetworkUtils;
import com.server.auditor.ssh.client.utils.icons.IconProvider;
import com.server.auditor.ssh.client.widget.PreviewConnectionImageView;

import java.net.URI;

class ConnectionViewHolder extends BaseItemHolder {
    /**
     * Display flags taken from the constructor; every place that makes the close button visible
     * checks closable first.
     */
    boolean previewEnabled;
    boolean closable;
    boolean compact;
    /**
     * Recomputed on each bind from whether the connection carries a host id.
     */
    boolean hasHost;

    /**
     * Views are looked up once in the constructor; progress and exitStatus are switched only by
     * updateStatus.
     */
    PreviewConnectionImageView previewImage;
    View closeButton;
    View progress;
    View exitStatus;
    View backgroundHolder;

    ConnectionViewHolder(View view, final TerminalsAdapter.ConnectionCallbacks callback,
                         boolean previewEnabled, boolean closable, boolean compact) {
        super(view, callback);
        this.previewEnabled = previewEnabled;
        this.compact = compact;
        this.closable = closable;
        closeButton = view.findViewById(R.id.button_close);
        previewImage = (PreviewConnectionImageView) view.findViewById(R.id.preview_image);

        progress = view.findViewById(R.id.progress);
        exitStatus = view.findViewById(R.id.exit_status);

        backgroundHolder = view.findViewById(R.id.terminal_item_background_holder);

        // The listener is installed even when the button is hidden below; a non-closable row never
        // shows it, because every later show checks closable.
        closeButton.setOnClickListener(new ConnectionClickListener(this, callback));

        if (!closable)
            closeButton.setVisibility(View.GONE);
    }

    /**
     * Reads the adapter position at click time, so rows that moved after binding still report
     * correctly; NO_POSITION or a null listener drops the click.
     */
    final void onCloseClick(TerminalsAdapter.ConnectionCallbacks listener, final View v) {
        int position = getAdapterPosition();
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onCloseClicked(position);
        }
    }

    /**
     * Footer text is set by setAddress, then replaced by setDescription when not compact or by
     * updateStatus when compact; updatePreview resets the background to white before updateStatus
     * may tint it.
     */
    protected void bindConnection(final TerminalsAdapter.ConnectionItem item, boolean selected) {
        ActiveConnection connection = item.connection;

        setAddress(connection.getUri(), connection.getAlias());

        hasHost = connection.getHostId() != null;

        IconProvider iconProvider = new IconProvider(getFooterText().getContext());

        loadOsImage(connection);
        setDescription(connection, iconProvider);

        updatePreview(connection);

        if (compact) {
            updateStatus(connection);
        }
    }

    /**
     * Picks the icon by priority: a stored host's OS type, then the local icon for local
     * connections, then the connection's own OS type. Each uses the connected variant while
     * SessionManager holds a session for this id; for example, no host, a non-local type and a
     * live session give the connected icon for the connection's OS type.
     */
    void loadOsImage(Connection connection) {

        HostDBModel host = null;
        if (connection.getHostId() != null) {
            // If this lookup returns null, the branches below fall back to the connection's own
            // data.
            host = AppComponent.getInstance().getHostsDBAdapter().getItemByLocalId(connection.getHostId());
        }

        TerminalSession session = SessionManager.getInstance().getSession((int) connection.getId());

        if (host == null) {
            if (connection.getType() == ConnectionType.local) {
                if (session != null) {
                    getIconImage().setImageDrawable(OsIconFactory.LOCAL.getConnectedDrawable(itemView.getContext()));
                } else {
                    getIconImage().setImageDrawable(OsIconFactory.LOCAL.getDrawable(itemView.getContext()));
                }
            } else {
                // Non-local connections without a host are cast to ActiveConnection; any other
                // Connection subtype throws ClassCastException here.
                ActiveConnection advanced = (ActiveConnection) connection;
                if (session != null)
                    getIconImage().setImageDrawable(OsIconFactory.getIcon(advanced.getOsModelType()).getConnectedDrawable(itemView.getContext()));
                else
                    getIconImage().setImageDrawable(OsIconFactory.getIcon(advanced.getOsModelType()).getDrawable(itemView.getContext()));

            }
        } else {
            if (session != null)
                getIconImage().setImageDrawable(OsIconFactory.getIcon(host.getOsModelType()).getConnectedDrawable(itemView.getContext()));
            else
                getIconImage().setImageDrawable(OsIconFactory.getIcon(host.getOsModelType()).getDrawable(itemView.getContext()));
        }

    }

    /**
     * In compact mode the footer is left for updateStatus.
     */
    void setDescription(Connection connection, IconProvider iconProvider) {
        if (!compact)
            getFooterText().setText(iconProvider.getDescription(connection));
    }

    /**
     * Shows one of three states: a recorded exit status, a live session (connecting or running),
     * or no session, shown as refused. Close button, progress and background then follow session
     * presence. Any exception is logged to Crashlytics and ends the update, leaving remaining
     * views as the previous binding set them.
     */
    private void updateStatus(Connection connection) {
        Context context = itemView.getContext();
        TerminalSession session = null;

        try {
            session = SessionManager.getInstance().getSession((int) connection.getId());
            SessionServiceInfo info = SessionManager.getInstance().getServiceInfo((int) connection.getId());
            // Missing info or an exit status of -1 falls through to the session checks. Example:
            // status 0 gives the success circle and exit-code text with 0; status 127 gives the
            // error circle with 127.
            if (info != null && info.getExitStatus() != -1) {
                if (info.getExitStatus() == 0) {
                    exitStatus.setBackgroundResource(R.drawable.snippet_success_exit_code_circle);
                    if (getFooterText() != null)
                        getFooterText().setText(context.getString(R.string.snippet_status_exit_code, info.getExitStatus()));
                } else if (info.getExitStatus() == -2147483648) {
                    exitStatus.setBackgroundResource(R.drawable.snippet_error_exit_code_circle);
                    if (getFooterText() != null)
                        getFooterText().setText(R.string.snippet_status_connection_refused);
                } else {
                    exitStatus.setBackgroundResource(R.drawable.snippet_error_exit_code_circle);
                    if (getFooterText() != null)
                        getFooterText().setText(context.getString(R.string.snippet_status_exit_code, info.getExitStatus()));

                }
                progress.setVisibility(View.GONE);
                exitStatus.setVisibility(View.VISIBLE);

            } else if (session != null) {
                if (getFooterText() != null) {
                    progress.setVisibility(View.VISIBLE);
                    exitStatus.setVisibility(View.GONE);

                    // isConnected splits the live case into running the snippet versus still
                    // connecting.
                    if (session.isConnected())
                        getFooterText().setText(R.string.snippet_status_running_snippet);
                    else
                        getFooterText().setText(R.string.progressdialog_connecting);
                }
            } else {
                // No usable info and no session: shown as refused with the error circle.
                exitStatus.setBackgroundResource(R.drawable.snippet_error_exit_code_circle);
                if (getFooterText() != null) {
                    progress.setVisibility(View.GONE);
                    exitStatus.setVisibility(View.VISIBLE);

                    getFooterText().setText(R.string.snippet_status_connection_refused);
                }
            }

            // Runs after the status branches, so a row without a session ends with progress hidden
            // and a tinted background that overrides updatePreview's white.
            if (session == null) {
                closeButton.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                backgroundHolder.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.primary_light_b95));
            } else if (closable) {
                closeButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * A non-empty alias takes the header and moves the address to the footer. Example: alias "web"
     * gives header "web" and footer the address; a null or empty alias puts the address in the
     * header and clears the footer. A null URI yields an empty address.
     */
    void setAddress(URI uri, String alias) {
        String address = "";
        if (uri != null) {
            address = NetworkUtils.getAddress(uri);
        }
        if (TextUtils.isEmpty(alias)) {
            getHeaderText().setText(address);
            getFooterText().setText("");
        } else {
            getHeaderText().setText(alias);
            getFooterText().setText(address);
        }
    }

    /**
     * Resets the background to white first, so a reused holder loses any tint updateStatus applied
     * earlier. The preview appears only when enabled and the session renders a bitmap that is not
     * recycled; otherwise its parent container is hidden.
     */
    void updatePreview(Connection connection) {
        Bitmap bitmap = null;
        backgroundHolder.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
        try {
            if (previewEnabled) {
                TerminalSession session = SessionManager.getInstance().getSession((int) connection.getId());
                if (session != null) {
                    bitmap = session.getEmulator().getRenderedBitmap(true);
                    // A recycled bitmap cannot be drawn, so it counts as no preview.
                    if (bitmap.isRecycled())
                        bitmap = null;
                }

                if (bitmap == null) {
                    previewImage.setVisibility(View.INVISIBLE);
                } else {
                    previewImage.setVisibility(View.VISIBLE);
                    // The connection's own color scheme wins; an empty one falls back to
                    // TerminalsAdapter.colorScheme, whose background color fills behind the
                    // bitmap.
                    String scheme = connection.getColorScheme();
                    if (TextUtils.isEmpty(scheme)) {
                        scheme = TerminalsAdapter.colorScheme;
                    }
                    ColorScheme cScheme = ColorSchemes.getScheme(scheme);
                    previewImage.setBackgroundColor(cScheme.getBackgroundColor(Color.WHITE));
                }
            }
        } catch (Exception e) {
            // A failure leaves bitmap at whatever was obtained before it, and the block below
            // decides visibility from that.
            Crashlytics.logException(e);
        }

        // Kept outside the try so container visibility is always settled, even after a logged
        // failure.
        if (previewEnabled) {
            if (bitmap == null) {
                ((View) previewImage.getParent()).setVisibility(View.GONE);
            } else {
                ((View) previewImage.getParent()).setVisibility(View.VISIBLE);
                previewImage.setImageBitmap(bitmap);
            }
        } else {
            ((View) previewImage.getParent()).setVisibility(View.GONE);
        }

        // Looked up again outside the try; the close button follows session presence and is shown
        // only when closable.
        TerminalSession session = SessionManager.getInstance().getSession((int) connection.getId());
        if (session != null) {
            if (closable)
                closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Entry point from the base holder; an item of any other type throws ClassCastException.
     */
    @Override
    protected void bindContent(Object item, boolean selected) {
        bindConnection((TerminalsAdapter.ConnectionItem) item, selected);
    }
}
