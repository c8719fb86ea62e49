/*
 * Wraps the activity_main layout's root LinearLayout and its required child views in final fields,
 * giving callers typed references without repeated lookups. inflate builds the layout unattached,
 * optionally adds it to the parent, then passes it to bind, which finds each child by ID and
 * throws if one is absent. The root field and getRoot refer to the same view.
 */
package top.tortevo.callwork.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.tortevo.callwork.R;

/**
 * Activity 视图绑定类。
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * rootView and root hold the same LinearLayout; rootView backs getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final LinearLayout navigation;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final ScrollView scroll;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout content,
      @NonNull LinearLayout header, @NonNull LinearLayout navigation, @NonNull LinearLayout root,
      @NonNull ScrollView scroll) {
    this.rootView = rootView;
    this.content = content;
    this.header = header;
    this.navigation = navigation;
    this.root = root;
    this.scroll = scroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the returned view is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that the addView below decides attachment; parent must be non-null
    // when attachToParent is true, or addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // 缺少任一必需子视图时抛出异常。
    int id;
    // id is set before each lookup, so after a break it names the first missing view; for example,
    // if header is absent, id is R.id.header.
    missingId: {
      id = R.id.content;
      LinearLayout content = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.navigation;
      LinearLayout navigation = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (navigation == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a non-LinearLayout root throws
      // ClassCastException.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.scroll;
      ScrollView scroll = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, content, header, navigation, root,
          scroll);
    }
    // getResourceName turns the numeric id into a readable name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
