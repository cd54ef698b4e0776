/*
 * Gives typed access to the four child views of the sent-message row layout. Callers either
 * inflate the layout, which passes the root on to bind, or call bind with a root they already
 * have. bind looks up each child by id and throws if any is absent, so a finished binding holds
 * all four views.
 */
package com.chat.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.client.R;

public final class ItemMessageSentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivFile;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvMessageText;

  @NonNull
  public final TextView tvMessageTime;

  private ItemMessageSentBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivFile,
      @NonNull TextView tvFileName, @NonNull TextView tvMessageText,
      @NonNull TextView tvMessageTime) {
    this.rootView = rootView;
    this.ivFile = ivFile;
    this.tvFileName = tvFileName;
    this.tvMessageText = tvMessageText;
    this.tvMessageTime = tvMessageTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageSentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the row is not attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageSentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attaching, so the row is added by addView below
    // and the value passed to bind is the row itself.
    View root = inflater.inflate(R.layout.item_message_sent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageSentBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out with its id for the error message.
    int id;
    // Each lookup stores its id before the search, so a break leaves id naming the first missing
    // view; if only tvFileName is absent, the break happens with id equal to R.id.tvFileName.
    missingId: {
      id = R.id.ivFile;
      ImageView ivFile = ViewBindings.findChildViewById(rootView, id);
      if (ivFile == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvMessageText;
      TextView tvMessageText = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageText == null) {
        break missingId;
      }

      id = R.id.tvMessageTime;
      TextView tvMessageTime = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageTime == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new ItemMessageSentBinding((LinearLayout) rootView, ivFile, tvFileName, tvMessageText,
          tvMessageTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
