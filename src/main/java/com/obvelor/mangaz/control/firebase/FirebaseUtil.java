/*
 * Builds Realtime Database references and reads the signed-in Firebase user for the rest of the
 * app. Every path starts at the database root; the per-user paths append the current user's id and
 * return null when nobody is signed in, so callers must check for null before using them.
 */
package com.obvelor.mangaz.control.firebase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.obvelor.mangaz.model.object.user.UserAccount;

public class FirebaseUtil {

	public static DatabaseReference getBaseRef() {
		return FirebaseDatabase.getInstance().getReference();
	}

	/**
	 * Returns null when no user is signed in, which the per-user reference methods below use as
	 * their signed-out test.
	 */
	public static String getCurrentUserId() {
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if (user != null) {
			return user.getUid();
		}
		return null;
	}

	public static UserAccount getAccount() {
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if (user == null) {
			return null;
		}
		// Only getPhotoUrl() is null-checked and turned into an empty string; the other values are passed as
		// they come.
		return new UserAccount(user.getDisplayName(), user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : "", user.getUid(), user.getEmail());
	}

	public static DatabaseReference getRequestRef() {
		return getBaseRef().child("requests");
	}

	public static DatabaseReference getUserRef() {
		return getBaseRef().child("users");
	}

	/**
	 * Resolves to people/<uid>; for example a user with id abc gets people/abc.
	 */
	public static DatabaseReference getCurrentUserRef() {
		if (getCurrentUserId() != null) {
			return getBaseRef().child("people").child(FirebaseUtil.getCurrentUserId());
		}
		return null;
	}

	public static DatabaseReference getCommentRef() {
		return getBaseRef().child("comments");
	}

	/**
	 * Resolves to favorites/<uid>, one child node per signed-in user.
	 */
	public static DatabaseReference getFavoriteRef() {
		if (getBaseRef() != null && getCurrentUserId() != null) {
			return getBaseRef().child("favorites").child(FirebaseUtil.getCurrentUserId());
		}
		return null;
	}

	public static DatabaseReference getReportRef() {
		return getBaseRef().child("reports");
	}

	public static DatabaseReference getNotiRef() {
		return getBaseRef().child("notification");
	}
}
