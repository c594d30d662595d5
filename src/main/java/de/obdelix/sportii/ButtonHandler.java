/*
 * Turns plain Buttons into drop-down selectors: a click opens a list dialog of the button's
 * content, and the chosen entry becomes the button text before the caller's click listener runs.
 * ButtonHandler keeps one ButtonContext per button id in contentMap; initButton must run first,
 * since setContent does nothing for an id not registered there. Content and selection set the
 * button text, and an empty list or out-of-range index leaves it blank.
 */
package de.obdelix.sportii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class ButtonHandler {

	Context mContext;
	/**
	 * Maps a button's view id to its state; calling initButton again for the same id replaces the
	 * earlier entry.
	 */
	Hashtable <Integer, ButtonContext> contentMap;
	public class ButtonContext implements View.OnClickListener, View.OnLongClickListener{

		Button mButton;
		Context mContext;
		View.OnClickListener mClickListener;
		String[] mContent;
		int mSelectedItem;
		/**
		 * The ButtonContext registers itself as both click and long-click listener, replacing any
		 * listeners the button already had.
		 */
		public ButtonContext(Context context,Button button) {
			mContext=context;
			mButton=button;
			mButton.setOnClickListener(this);
			mButton.setOnLongClickListener(this);
		}
		
		public void setOnClickListener(View.OnClickListener clickListener){
			mClickListener=clickListener;
		}

		public void setSelectedItem(int selectedItem){
			mSelectedItem=selectedItem;
			// An index out of range or missing content blanks the text, e.g. with content [A, B,
			// C], index 1 shows "B" while 3 or -1 shows "".
			if(mContent==null || mContent.length<=selectedItem || selectedItem<0){
				mButton.setText("");
			}
			else{
				mButton.setText(mContent[selectedItem]);
			}
		}
		
		/**
		 * The list is copied into an array and the text reset to the first entry, or blank if the
		 * list is empty.
		 */
		public void setContent(ArrayList<String> content){
			mContent=new String[content.size()];
			Iterator<String> iterator=content.iterator();
			int pos=0;
			while(iterator.hasNext()){
				mContent[pos]=iterator.next();
				pos++;
			}
			if(content.size()>0){
				mButton.setText(mContent[0]);
			}
			else{
				mButton.setText("");
			}
		}
		@Override
		public void onClick(View v) {
			// The tapped position indexes mContent, so the caller's listener can read the choice
			// from the button text.
			DialogInterface.OnClickListener listClickListener=new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String clickedText=mContent[which];
					mButton.setText(clickedText);
					if(mClickListener!=null){
						mClickListener.onClick(mButton);
					}
				}
			};
			AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
			builder.setItems(mContent, listClickListener);
			AlertDialog listDialog=builder.create();
			listDialog.findViewById(android.R.id.list);
			listDialog.show();
		}
		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press so it triggers neither a click nor a context
			// menu.
			return true;
		}
		
		
	}
	
	public ButtonHandler(Context context){
		mContext=context;
		contentMap=new Hashtable<Integer, ButtonHandler.ButtonContext>();
	}
	
	public void initButton(int buttonID,ArrayList<String> content,int selectedItem,View.OnClickListener clickListener){
		// The context must be an Activity, because the button is looked up in its layout.
		Button button=(Button)((Activity)mContext).findViewById(buttonID);
		if(button==null) return; // wenn der Button nicht existiert
		ButtonContext bc=new ButtonContext(mContext, button);
		// Content is set before the selected item, so the requested selection wins over the first
		// entry chosen by setContent.
		if(content!=null){
			bc.setContent(content);
		}
		bc.setSelectedItem(selectedItem);
		bc.setOnClickListener(clickListener);
		contentMap.put(buttonID, bc);
	}
	
	public void setContent(int buttonId,ArrayList<String> content,int selectedItem){
		// A null list is treated as empty, which blanks the button.
		if(content==null){
			content=new ArrayList<String>();
		}
		ButtonContext context=contentMap.get(buttonId);
		if(context==null) return; // wenn der Button nicht existiert
		context.setContent(content);
		context.setSelectedItem(selectedItem);
	}
	
}
