package com.chat.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.client.R;

/**
 * Holds the root and the child views of activity_chat (the chat screen),
 * all looked up once in bind.
 */
public final class ActivityChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final Button btnSchedule;

  @NonNull
  public final Button btnChatSettings;

  @NonNull
  public final RecyclerView recyclerMessages;

  @NonNull
  public final TextView tvFileInfo;

  @NonNull
  public final EditText etMessage;

  @NonNull
  public final Button btnAttach;

  @NonNull
  public final Button btnSend;

  private ActivityChatBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar,
      @NonNull Button btnSchedule, @NonNull Button btnChatSettings,
      @NonNull RecyclerView recyclerMessages, @NonNull TextView tvFileInfo,
      @NonNull EditText etMessage, @NonNull Button btnAttach, @NonNull Button btnSend) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.btnSchedule = btnSchedule;
    this.btnChatSettings = btnChatSettings;
    this.recyclerMessages = recyclerMessages;
    this.tvFileInfo = tvFileInfo;
    this.etMessage = etMessage;
    this.btnAttach = btnAttach;
    this.btnSend = btnSend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.btnSchedule;
      Button btnSchedule = ViewBindings.findChildViewById(rootView, id);
      if (btnSchedule == null) {
        break missingId;
      }

      id = R.id.btnChatSettings;
      Button btnChatSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnChatSettings == null) {
        break missingId;
      }

      id = R.id.recyclerMessages;
      RecyclerView recyclerMessages = ViewBindings.findChildViewById(rootView, id);
      if (recyclerMessages == null) {
        break missingId;
      }

      id = R.id.tvFileInfo;
      TextView tvFileInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvFileInfo == null) {
        break missingId;
      }

      id = R.id.etMessage;
      EditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.btnAttach;
      Button btnAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnAttach == null) {
        break missingId;
      }

      id = R.id.btnSend;
      Button btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      return new ActivityChatBinding((LinearLayout) rootView, toolbar, btnSchedule, btnChatSettings,
          recyclerMessages, tvFileInfo, etMessage, btnAttach, btnSend);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
