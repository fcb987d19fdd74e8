package app.providers;

import bratania.android.temp_file_provider.TempFileProvider;

/**
 * This provider is to store image caches.
 */
public class ImageCacheProvider extends TempFileProvider {
    /**
     * Keeps image caches in a database file apart from profiles.sqlite.
     */
    @Override
    protected String getDatabaseFileName() {
        return "image-cache.sqlite";
    }
}
