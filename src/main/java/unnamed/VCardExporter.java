package unnamed;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class VCardExporter {
	/**
	 * Builds a vCard from the contact and writes it to vcardFullPath. The File is returned whether
	 * or not the write succeeded, because an IOException is only printed.
	 */
	public static File createVCardFile(Contact contact, UserConfig userConfig, String filesDirectory, String vcardFullPath) {
		VCardBuilder builder = new VCardBuilder();
		builder.setVersion(VCardVersion.getDefaultVersion());
		String avatarUrl = contact.getAvatarUrl();
		if (!TextUtils.isEmpty(avatarUrl)) {
			Bitmap bitmap = null;
			try {
				// The avatar is decoded with the sampling bounds 200 by 200 and stored as JPEG
				// data.
				bitmap = BitmapUtils.decodeSampledBitmap(contact.getAvatarUrl(), filesDirectory, 200, 200);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			byte[] bitmapByteArray = BitmapUtils.toByteArray(bitmap);
			builder.addPhoto(new VCardPhoto(bitmapByteArray, ImageType.JPEG));
		}
		builder.setFormattedName(contact.getDisplayName());
		Map<String, String> customFieldsMapping = contact.getCustomFieldsMapping();
		// Only entries whose name matches a custom field in userConfig are exported. Other entries
		// are skipped.
		for (Map.Entry<String, String> customFieldEntry : customFieldsMapping.entrySet()) {
			String customFieldName = customFieldEntry.getKey();
			String customFieldValue = customFieldEntry.getValue();
			CustomField customField = userConfig.getCustomField(customFieldName);
			if (customField != null) {
				if (customField.getType().equals("FIELD_PHONE")) {
					// Names are lowercased before matching a standard type. An unknown name is
					// kept as written, as a raw TYPE parameter.
					PhoneType type = PhoneType.fromName(customField.getName().toLowerCase());
					if (type == null) {
						PhoneNumber number = new PhoneNumber(customFieldValue);
						number.addParameter("TYPE", customField.getName());
						builder.addPhoneNumber(number);
					} else {
						builder.addPhone(customFieldValue, new PhoneType[] { type });
					}
				} else if (customField.getType().equals("FIELD_EMAIL")) {
					EmailType type = EmailType.fromName(customField.getName().toLowerCase());
					if (type == null) {
						EmailProperty email = new EmailProperty(customFieldValue);
						email.addParameter("TYPE", customField.getName());
						builder.addEmail(email);
					} else {
						builder.addEmail(customFieldValue, new EmailType[] { type });
					}
				} else if (customField.getType().equals("FIELD_ADDRESS")) {
					AddressProperty address = new AddressProperty();
					address.setStreet(customFieldValue);
					AddressType type = AddressType.fromName(customField.getName().toLowerCase());
					if (type == null) {
						address.addParameter("TYPE", customField.getName());
					} else {
						address.setType(type);
					}
					builder.addAddress(address);
				} else if (customField.getType().equals("FIELD_URL")) {
					// FIELD_URL is set rather than added, so with several URL fields only the last
					// one seen is kept.
					builder.setUrl(customFieldValue);
				}
			}
		}
		File vcardFile = new File(vcardFullPath);
		try {
			VCardWriter.createWriter(builder).writeToFile(vcardFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return vcardFile;
	}
}
