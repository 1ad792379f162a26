/*
 * Maps URIs to actions and resolves an incoming URI to an entry holding the action plus any
 * captured arguments. Lookup tries an exact match first, then walks registered patterns with the
 * same host and segment count, capturing each input segment that sits under a "*" segment.
 */
package me.narr8.utils.state;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.narr8.utils.Constants;

public class ActionsManager {
    private static final String ARG_SEGMENT = "*";

    private final Map<Uri, Action> actions = new HashMap<>();

    public void add(final String uri, final Action action) {
        String processedUri = uri;
        if(!uri.startsWith(Constants.SCHEME)) {
            processedUri = uri.replace("://", "");
            processedUri = String.format("%s://%s", Constants.SCHEME, processedUri);
        }

        final Uri actualUri = Uri.parse(processedUri);
        // An equal parsed URI replaces the earlier action.
        actions.put(actualUri, action);
    }

    public Action.Entry lookup(final Uri input) {
        final List<String> args = new ArrayList<>();
        final Action value = actions.get(input);
        if(value == null)
        {
            // No exact match: try patterns whose "*" segments capture the corresponding path segments as arguments
            for(final Map.Entry<Uri, Action> action : actions.entrySet()) {
                final Uri uri = action.getKey();
                if(uri.getHost().equals(input.getHost())) {
                    final List<String> targetPathSegments = uri.getPathSegments();
                    final List<String> pathSegments = input.getPathSegments();
                    if(targetPathSegments.size() == pathSegments.size()) {
                        boolean success = true;
                        // Drops arguments captured by a previous pattern that failed partway.
                        args.clear();
                        for(int i = 0; i < targetPathSegments.size(); i++) {
                            final String targetSegment = targetPathSegments.get(i);
                            final String segment = pathSegments.get(i);
                            boolean match = targetSegment.equals(segment);
                            if(!match) {
                                if(targetSegment.equals(ARG_SEGMENT)) {
                                    args.add(segment);
                                }
                                else {
                                    success = false;
                                    break;
                                }
                            }
                        }

                        // The first fitting pattern in HashMap iteration order, which is
                        // unspecified, wins when patterns overlap.
                        if(success) {
                            return new Action.Entry(action.getValue(), args);
                        }
                    }
                }
            }

            // Null means no exact or pattern match for this host and path.
            return null;
        } else {
            // An exact match captures nothing, so the entry runs with no arguments.
            final Action.Entry val = new Action.Entry(value, args);
            return val;
        }
    }
}
