/*
 * Searches up to three completion sources for items that complete a request and ranks the hits
 * into at most three suggestions. The controller reaches the single instance through getInstance,
 * calling timedSearch for raw matches and then rankCompletions with the prefix widened to the
 * matched root text. Ranking cuts each root at the next word past the prefix, merges equal cuts by
 * raising their count, and falls back to one-word-longer cuts when fewer than two distinct cuts
 * remain. The sources are set from outside and read on every search.
 */
package com.valmenex.terminal.completion;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import timber.log.Timber;

public final class CompletionProvider {

    private Comparator<CompletionItem> comparator = CompletionItem.countComparator();
    private static CompletionProvider instance = null;
    private CompletionSource baseSource;
    private CompletionSource sessionSource = null;
    private CompletionSource userSource = null;

	private CompletionProvider() {
        // noop
	}

	/**
	 * Creates the single instance on the first call.
	 */
	public static CompletionProvider getInstance() {
		if (instance == null) {
			instance = new CompletionProvider();
		}
		return instance;
    }

    /**
     * Copies the root text and searches for a space from the last prefix char onward. Without
     * wordsOnly the text ends at that space; with it one more word is kept; with no space the full
     * root stays. Example: root "git commit -m x" and prefix "git c" at offset 0 find the space at
     * 10, giving "git commit", or "git commit -m" with wordsOnly.
     */
    private StringBuilder truncateAt(CompletionItem fullCompletion, String prefix, boolean wordsOnly) {
        StringBuilder completionBuf = new StringBuilder(fullCompletion.root().toString());

        int nextSpaceIdx = completionBuf.indexOf(" ", fullCompletion.getOffset() + prefix.length() - 1);
        if(nextSpaceIdx >= 0 && !wordsOnly) {
            completionBuf.delete(nextSpaceIdx, completionBuf.length());
        } else if(nextSpaceIdx >= 0 && wordsOnly) {
            if(nextSpaceIdx + 1 < completionBuf.length()) {
                int skipSpace = nextSpaceIdx+1;
                nextSpaceIdx = completionBuf.indexOf(" ", nextSpaceIdx + 1);
                if (nextSpaceIdx > skipSpace) {
                    completionBuf.delete(nextSpaceIdx, completionBuf.length());
                }
            }
        }
        return completionBuf;
    }

    /**
     * A repeated text adds 1 to the first entry's count rather than its own count; a new entry
     * copies origin, count and ident from the item.
     */
    private void addCandidate(Map<String, CompletionItem> candidates, CompletionItem item, String completionText) {
        if(candidates.containsKey(completionText)) {
            candidates.get(completionText).incrementCount();
        } else {
            candidates.put(completionText, new CompletionItem(item.getOrigin(), completionText, item.getCount(), item.getIdent()));
        }
    }

    List<CompletionItem> rankCompletions(List<CompletionItem> completions, String prefix, List<CompletionItem> group) {
        Map<String, CompletionItem> candidates = new HashMap<String, CompletionItem>(completions.size());
        Iterator<CompletionItem> it = completions.iterator();
        CompletionItem exactMatch = null;
        while(it.hasNext()) {
            CompletionItem completion = it.next();
            // Items whose root does not start with the prefix are removed from the caller's list,
            // so the second pass sees only matches.
            if(completion.root().toString().startsWith(prefix)) {
                StringBuilder completionBuf = truncateAt(completion.root(), prefix, false);
                String completionText = completionBuf.toString();
                // A cut equal to the prefix adds nothing unless the item has an ident.
                if(completion.getIdent() != null || !completionText.equals(prefix)) {
                    addCandidate(candidates, completion.root(), completionText);
                } // else completionText == prefix, don't add
            } else {
                it.remove();
            }
        }
        // With at most one distinct cut, the map is rebuilt from one-word-longer cuts; a single
        // cut that differs from the trimmed prefix is kept aside to lead the result.
        if(candidates.size() <= 1) {
            if(candidates.size() == 1) {
                CompletionItem completionItem = (CompletionItem)candidates.values().toArray()[0];
                String foundCompletion = completionItem.root().toString();
                if(!foundCompletion.equals(prefix.trim())) {
                    exactMatch = completionItem;
                }
            }

            candidates.clear();
            for (CompletionItem item : completions) {
                StringBuilder completionBuf = truncateAt(item, prefix, true);
                String completionText = completionBuf.toString();
                if(item.getIdent() == null && completionText.equals(prefix.trim())) {
                    continue;
                }
                // exactMatch is put in front separately below
                if(exactMatch != null && exactMatch.getIdent() == null && completionText.equals(exactMatch.root().toString())) {
                    continue;
                }
                addCandidate(candidates, item, completionText);
            }
        }

        List<CompletionItem> collection = new ArrayList<CompletionItem>(candidates.values());
        Collections.sort(collection, comparator);
        List<CompletionItem> result = new ArrayList<CompletionItem>(collection);
        // Past three, items already in the shown groups are dropped; if that removes all, the top
        // three of the sorted list are used instead, otherwise the rest is capped at three.
        if(result.size() > 3) {
            if(group != null) {
                for (CompletionItem item : group) {
                    if(result.contains(item)) {
                        result.remove(item);
                    }
                }
            }
            if(result.size() == 0) {
                result.addAll(collection.subList(0, 3));
            } else if(result.size() > 3) {
                result = result.subList(0, 3);
            }
        }

        // The kept exact match goes first, moved if already present, and pushes out the last entry
        // when the list would exceed three.
        if(exactMatch != null) {
            if(result.contains(exactMatch)) {
                result.remove(exactMatch);
            }
            result.add(0, exactMatch);
            if(result.size() > 3) {
                result.remove(result.size() - 1);
            }
        }
        return result;
    }

    /**
     * A ConcurrentModificationException from a source changing during the search is logged and
     * yields an empty set; the elapsed time is logged either way.
     */
    Set<CompletionItem> timedSearch(String request) {
        long started = System.currentTimeMillis();
        Set<CompletionItem> collectedCompletions = new HashSet<CompletionItem>();
        try {
            collectedCompletions = search(request);
        } catch (ConcurrentModificationException e) {
            Crashlytics.logException(e);
        }
        Timber.v("completion search time %dms", System.currentTimeMillis() - started);
        return collectedCompletions;
    }

    /**
     * User items are always searched; session items come next, and base items only when the
     * session source is missing or empty. Items equal by CompletionItem.equals are kept once.
     */
    private Set<CompletionItem> search(String request) {
        Set<CompletionItem> collectedCompletions = new HashSet<CompletionItem>();
        if(userSource != null) {
            for (CompletionItem item : userSource.getItems()) {
                if(item.isCompletionOf(request) && !collectedCompletions.contains(item)) {
                    collectedCompletions.add(item);
                }
            }
        }
        if(sessionSource != null) {
            Iterator<CompletionItem> it = sessionSource.getItems().iterator();
            if(it.hasNext()) {
                while(it.hasNext()) {
                    CompletionItem item = it.next();
                    if(item.isCompletionOf(request) && !collectedCompletions.contains(item)) {
                        collectedCompletions.add(item);
                    }
                }
            } else if(baseSource != null) {
                for (CompletionItem item : baseSource.getItems()) {
                    if(item.isCompletionOf(request) && !collectedCompletions.contains(item)) {
                        collectedCompletions.add(item);
                    }
                }
            }
        } else if(baseSource != null) {
            for (CompletionItem item : baseSource.getItems()) {
                if(item.isCompletionOf(request) && !collectedCompletions.contains(item)) {
                    collectedCompletions.add(item);
                }
            }
        }
        return collectedCompletions;
    }

    public void setBaseSource(CompletionSource baseSource) {
        this.baseSource = baseSource;
    }

    public void setSessionSource(CompletionSource sessionSource) {
        this.sessionSource = sessionSource;
    }

    public void setUserSource(CompletionSource userSource) {
        this.userSource = userSource;
    }
}
