package com.selvetec.krtube.support;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {

    public MySuggestionProvider() {
        // The authority must match the one declared for this provider. DATABASE_MODE_QUERIES
        // stores recent query text.
        setupSuggestions("com.selvetec.krtube.MySuggestionProvider", DATABASE_MODE_QUERIES);
    }
}
