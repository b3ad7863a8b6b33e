// Stand-in for the support library's android.support.media.ExifInterface, which Picasso 2.71828
// calls and no registry serves: AndroidX's ExifInterface reads the file.
package android.support.media;

import java.io.IOException;

public class ExifInterface extends androidx.exifinterface.media.ExifInterface {

    public ExifInterface(String filename) throws IOException {
        super(filename);
    }
}
