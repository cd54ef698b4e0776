package com.chat.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.client.R;

/**
 * Holds the root and the child views of activity_chat_list (the chat list screen),
 * all looked up once in bind.
 */
public final class ActivityChatListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvUserName;

  @NonNull
  public final ImageView ivMyAvatar;

  @NonNull
  public final LinearLayout avatarArea;

  @NonNull
  public final Button btnCreateChat;

  @NonNull
  public final Button btnJoinChat;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final RecyclerView recyclerChats;

  @NonNull
  public final LinearLayout updateBar;

  @NonNull
  public final TextView tvUpdateInfo;

  @NonNull
  public final Button btnUpdate;

  private ActivityChatListBinding(@NonNull LinearLayout rootView, @NonNull TextView tvUserName,
      @NonNull ImageView ivMyAvatar, @NonNull LinearLayout avatarArea, @NonNull Button btnCreateChat,
      @NonNull Button btnJoinChat, @NonNull Button btnLogout,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull RecyclerView recyclerChats,
      @NonNull LinearLayout updateBar, @NonNull TextView tvUpdateInfo, @NonNull Button btnUpdate) {
    this.rootView = rootView;
    this.tvUserName = tvUserName;
    this.ivMyAvatar = ivMyAvatar;
    this.avatarArea = avatarArea;
    this.btnCreateChat = btnCreateChat;
    this.btnJoinChat = btnJoinChat;
    this.btnLogout = btnLogout;
    this.swipeRefresh = swipeRefresh;
    this.recyclerChats = recyclerChats;
    this.updateBar = updateBar;
    this.tvUpdateInfo = tvUpdateInfo;
    this.btnUpdate = btnUpdate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chat_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tvUserName;
      TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }

      id = R.id.ivMyAvatar;
      ImageView ivMyAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivMyAvatar == null) {
        break missingId;
      }

      id = R.id.avatarArea;
      LinearLayout avatarArea = ViewBindings.findChildViewById(rootView, id);
      if (avatarArea == null) {
        break missingId;
      }

      id = R.id.btnCreateChat;
      Button btnCreateChat = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateChat == null) {
        break missingId;
      }

      id = R.id.btnJoinChat;
      Button btnJoinChat = ViewBindings.findChildViewById(rootView, id);
      if (btnJoinChat == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.recyclerChats;
      RecyclerView recyclerChats = ViewBindings.findChildViewById(rootView, id);
      if (recyclerChats == null) {
        break missingId;
      }

      id = R.id.updateBar;
      LinearLayout updateBar = ViewBindings.findChildViewById(rootView, id);
      if (updateBar == null) {
        break missingId;
      }

      id = R.id.tvUpdateInfo;
      TextView tvUpdateInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateInfo == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      return new ActivityChatListBinding((LinearLayout) rootView, tvUserName, ivMyAvatar, avatarArea,
          btnCreateChat, btnJoinChat, btnLogout, swipeRefresh, recyclerChats, updateBar,
          tvUpdateInfo, btnUpdate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
