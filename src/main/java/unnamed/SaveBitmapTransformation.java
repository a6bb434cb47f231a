/*
 * Picasso transformation that writes each loaded bitmap at quality 100 through
 * SecureFileCrypto.saveBitmap, to the save file for the account and message type, and passes the
 * bitmap on unchanged.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class SaveBitmapTransformation implements Transformation {

    private Context context;
    private AccountInfo account;
    private MessageType messageType;

    public SaveBitmapTransformation(Context context, AccountInfo account, MessageType messageType) {
        this.context = context;
        this.account = account;
        this.messageType = messageType;
    }

    @Override
    public Bitmap transform(Bitmap source) {

        SecureFileCrypto.saveBitmap(source, FilePaths.getSaveFile(context, account.getId(), messageType),
                ImageConstants.IMAGE_COMPRESS_FORMAT, 100, true);
        // The same bitmap is returned, so it must not be recycled here.
        return source;
    }

    @Override
    public String key() {
        // Keyed by account id and message type, so different targets do not share one cache entry.
        return "saveBitmapTransformation(" + account.getId() + "," + messageType + ")";
    }
}
