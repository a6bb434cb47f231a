/*
 * Turns an ApiError into the text to show the user. A string resource is chosen by the error's
 * numeric message code, and codes not listed fall back to the server's own message or a generic
 * resource.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import com.allara.teamwork.R;

public class ErrorMessages {
	public static String getMessageForCode(Context context, ApiError apiError) {
		String errorMessage = null;
		// Several codes share one message through fall-through. Only the default branch reads the
		// error's free-text message.
		switch (apiError.getMessageCode()) {
			case 100:
			case 200:
			case 201:
			case 235:
				errorMessage = context.getString(R.string.failed_to_authorize);
				break;
			case 234:
				errorMessage = context.getString(R.string.please_confirm_your_account);
				break;
			case 213:
				errorMessage = context.getString(R.string.notice_account_blocked);
				break;
			case 217:
				errorMessage = context.getString(R.string.please_update_your_client);
				break;
			case 239:
				// For code 239 the value field picks the text. "0" gives the plain update prompt,
				// while any other non-empty value, such as "5.2", is passed as the format argument
				// of the Google Play update string.
				if (!TextUtils.isEmpty(apiError.getValue())) {
					if (apiError.getValue().equals("0"))
						errorMessage = context.getString(R.string.please_update_your_client);
					else
						errorMessage = context.getString(R.string.update_client_version_from_google_play, apiError.getValue());
				} else {
					errorMessage = context.getString(R.string.update_client_version_from_google_play);
				}
				break;
			default:
				if (!TextUtils.isEmpty(apiError.getMessage()))
					errorMessage = apiError.getMessage();
				else
					errorMessage = context.getString(R.string.my_error_message);
				break;
		}
		return errorMessage;
	}
}
