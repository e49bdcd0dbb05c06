/*
 * Builds a bundle request from the card and its recipients and posts it. The picture is read from
 * disk while the request is built, so a file error surfaces from the constructor before anything
 * is sent.
 */
package com.galronor.android.library.account.soap;

import android.util.Base64;

import com.galronor.android.library.account.R;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.cards.Address;
import com.galronor.android.library.photostudio.cards.Postcard;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends a card with its text, template id, picture and recipients. A card with a bundle id
 * updates that bundle; one without gets a new bundle.
 */
public class ZaRequestCreateOrUpdatePostcardBundle extends ZaRequest {

    public ZaRequestCreateOrUpdatePostcardBundle(String email, String pass, String lang, Postcard card, Address[] addresses) throws ZException {
        super("CreateOrUpdatePostcardBundle");
        add("Email", email);
        add("PasswordHash", pass);
        add("Language", lang);
        add("BundleId", card.bundleId);
        add("Text", card.text);
        add("TemplateId", card.imageTemplateId);
        // Kept outside the try so the finally block can close the stream whichever step fails.
        InputStream in = null;
        try {
            in = new FileInputStream(card.imagePath);
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8 * 1024];
            int read;
            // read returns -1 at end of file, which ends the loop; the whole file is held in
            // memory before encoding.
            while ((read = in.read(buffer)) > 0)
                image.write(buffer, 0, read);
            // NO_WRAP gives one line of Base64 with no line breaks inside the element text.
            add("Image", Base64.encodeToString(image.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            // A missing or unreadable file becomes ze_io, and nothing is posted.
            throw new ZException(R.string.ze_io, e);
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                }
        }
        open("Recipients");
        // addresses must not be null. An empty array sends an empty Recipients element, and each
        // address becomes one Address element in array order.
        for (Address address : addresses) {
            open("Address");
            add("Name", address.name);
            add("Name2", address.name2);
            add("Street", address.street);
            add("City", address.city);
            add("State", address.state);
            add("CountryCode", address.cc);
            add("Zip", address.zip);
            close("Address");
        }
        close("Recipients");
    }

    @Override
    public ZaResponseCreateOrUpdatePostcardBundle execute() throws ZException {
        ZaResponseCreateOrUpdatePostcardBundle response = new ZaResponseCreateOrUpdatePostcardBundle();
        response.parse(post());
        return response;
    }
}
