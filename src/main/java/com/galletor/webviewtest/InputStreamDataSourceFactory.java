package com.galletor.webviewtest;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * A {@link DataSource.Factory} for {@link InputStreamDataSource} instances.
 */
public class InputStreamDataSourceFactory implements DataSource.Factory {

  private InputStream inputStream;
  /**
   * A weak reference, so data sources do not keep the Cast alive.
   */
  private WeakReference<Cast> castRef = new WeakReference<>(null);

    /**
     * Creates an instance.
     */
    InputStreamDataSourceFactory(InputStream stream, Cast cast) {
        this.inputStream = stream;
        castRef = new WeakReference<>(cast);
    }

    @Override
    public InputStreamDataSource createDataSource() {
        // All sources share one stream, so a second source goes on from where the first stopped,
        // and closing one closes it for all.
        return new InputStreamDataSource(inputStream, castRef);
    }

}
