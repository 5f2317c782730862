// Stand-in for AndroidX data binding's runtime (androidx.databinding:databinding-runtime, not served
// here): sets an activity's content to a data-binding layout and hands back that layout's binding,
// which tools/AndroidBuild.java writes (co.valmera.app.databinding.DataBinderMapperImpl).
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import co.valmera.app.databinding.DataBinderMapperImpl;

public final class DataBindingUtil {

    private DataBindingUtil() {
    }

    /** Inflates the layout as the activity's content and binds its views. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content.getChildAt(content.getChildCount() - 1);
        // The cast is unchecked, and the library's type bound is ViewDataBinding rather than any
        // ViewBinding.
        return (T) DataBinderMapperImpl.bind(layoutId, root);
    }
}
