/*
 * Keeps recent search queries as suggestions, set up under the SuggestionProvider authority in
 * query-only mode.
 */
package com.obvera.cxtx.widget;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionSampleProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "SuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionSampleProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
