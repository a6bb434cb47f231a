/*
 * Builds a vCard 3.0 for a contact and writes it to the given path. An avatar, when present, is
 * decoded at a sampled size and embedded as a JPEG photo, and the display name becomes the
 * formatted name. Each custom field is looked up in UserConfig and, by its type, mapped to a
 * telephone, email, address or URL property. Write errors are printed, and the File is returned
 * either way.
 */
package unnamed;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

public class VCardExporter {
	public static File createVCardFile(Contact contact, UserConfig userConfig, String filesDirectory, String vcardFullPath) {
		VCard builder = new VCard();
		builder.setVersion(VCardVersion.V3_0);
		String avatarUrl = contact.getAvatarUrl();
		if (!TextUtils.isEmpty(avatarUrl)) {
			Bitmap bitmap = null;
			try {
				// Decoding is sampled against a 200 by 200 target, reading the avatar relative to
				// filesDirectory.
				bitmap = BitmapUtils.decodeSampledBitmap(contact.getAvatarUrl(), filesDirectory, 200, 200);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			byte[] bitmapByteArray = BitmapUtils.toByteArray(bitmap);
			builder.addPhoto(new Photo(bitmapByteArray, ImageType.JPEG));
		}
		builder.setFormattedName(contact.getDisplayName());
		Map<String, String> customFieldsMapping = contact.getCustomFieldsMapping();
		for (Map.Entry<String, String> customFieldEntry : customFieldsMapping.entrySet()) {
			String customFieldName = customFieldEntry.getKey();
			String customFieldValue = customFieldEntry.getValue();
			// Entries whose name has no CustomField in the user config are skipped.
			CustomField customField = userConfig.getCustomField(customFieldName);
			if (customField != null) {
				if (customField.getType().equals("FIELD_PHONE")) {
					// The field name, lower-cased, is tried as a standard vCard type. A field
					// named "Work" maps to the work type, while an unrecognised name such as
					// "Pager2" is written as a raw TYPE parameter with its original casing.
					TelephoneType type = TelephoneType.find(customField.getName().toLowerCase());
					if (type == null) {
						Telephone number = new Telephone(customFieldValue);
						number.addParameter("TYPE", customField.getName());
						builder.addTelephoneNumber(number);
					} else {
						builder.addTelephoneNumber(customFieldValue, new TelephoneType[] { type });
					}
				} else if (customField.getType().equals("FIELD_EMAIL")) {
					EmailType type = EmailType.find(customField.getName().toLowerCase());
					if (type == null) {
						Email email = new Email(customFieldValue);
						email.addParameter("TYPE", customField.getName());
						builder.addEmail(email);
					} else {
						builder.addEmail(customFieldValue, new EmailType[] { type });
					}
				} else if (customField.getType().equals("FIELD_ADDRESS")) {
					Address address = new Address();
					address.setStreetAddress(customFieldValue);
					AddressType type = AddressType.find(customField.getName().toLowerCase());
					if (type == null) {
						address.addParameter("TYPE", customField.getName());
					} else {
						// A known address type goes into the property's type list instead of a raw
						// parameter.
						address.getTypes().add(type);
					}
					builder.addAddress(address);
				} else if (customField.getType().equals("FIELD_URL")) {
					// setProperty replaces any existing URL, so with several URL fields only the
					// last one iterated remains.
					builder.setProperty(Url.class, new Url(customFieldValue));
				}
			}
		}
		// The returned File points at vcardFullPath even if writing failed, so callers cannot tell
		// success from the return value.
		File vcardFile = new File(vcardFullPath);
		try {
			// ez-vcard opens the path with TRUNCATE_EXISTING only, so the file must exist first.
			vcardFile.createNewFile();
			Ezvcard.write(builder).go(vcardFile.toPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return vcardFile;
	}
}
