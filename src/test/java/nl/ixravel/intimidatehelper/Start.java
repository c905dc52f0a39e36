/*
 * Gets the package manager's launch intent, loads the activity class it names and builds that
 * activity with the intent. It then prints the activity's title and walks the content view
 * depth-first, printing one line per text view.
 */
package nl.ixravel.intimidatehelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's start, not a test: Robolectric, Android's host here, resolves the manifest's launcher
// activity, creates, starts and resumes it, and this prints what its screen shows.
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The intent names the launcher only as a class name string, so the class is loaded by
		// name and narrowed to Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println(activity.getTitle());
		print(activity.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// Groups print nothing themselves; only text views reach the output, and other leaf views
		// are skipped.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// An empty field that has a hint prints as, for example, "DC: _"; otherwise the text
			// is printed, even if it is empty.
			String shown = textView.length() > 0 || textView.getHint() == null ? textView.getText().toString() : textView.getHint() + ": _";
			// Checkable is tested before Button because CheckBox is also a Button and would
			// otherwise print in angle brackets.
			if (view instanceof Checkable) {
				shown = (((Checkable) view).isChecked() ? "[x] " : "[ ] ") + shown;
			} else if (view instanceof Button) {
				shown = "<" + shown + ">";
			}
			System.out.println("  " + shown);
		}
	}
}
