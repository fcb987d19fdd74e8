package app.utils;

/**
 * YouTube's APIs for app only.
 */
public final class YouTubeApis {

    private YouTubeApis() {
    }

    /**
     * Searches.
     */
    public static final class Searches {

        /**
         * 3 days in milliseconds.
         */
        public static final long THUMBNAIL_CACHE_VALIDITY = 3L * 24 * 60 * 60 * 1000;

        /**
         * The maximum search results that we should get from YouTube server.
         */
        public static final int MAX_RESULTS = 20;

        /**
         * Safe-search levels that can be sent with search requests.
         */
        public static final String SAFE_SEARCH_MODERATE = "moderate";
        public static final String SAFE_SEARCH_STRICT   = "strict";

        private Searches() {
        }
    }

    /**
     * Playlists.
     */
    public static final class Playlists {

        /**
         * The maximum results.
         */
        public static final long MAX_RESULTS = 500L;

        /**
         * The maximum results per one query.
         */
        public static final long MAX_RESULTS_PER_QUERY = 50L;

        private Playlists() {
        }
    }

    /**
     * Kind strings that identify resource types in API results.
     */
    public static final class Resources {

        public static final String YOUTUBE_VIDEO = "youtube#video";

        private Resources() {
        }
    }

    /**
     * Different part, depending on API.
     */
    public static final class Parts {

        /**
         * Part names choose which sections of a resource the API returns.
         */
        public static final String SNIPPET = "snippet";
        public static final String STATUS  = "status";

        private Parts() {
        }
    }
}
