/*
 * Returning true keeps a back press from both the engine and the quit dialog.
 */
package com.alnetia.tf;

// Registered in TfActivity.back_button_handlers_; true takes the back press.
public interface TfBackButtonHandler
{
	boolean cbOnBackPressed();
}
