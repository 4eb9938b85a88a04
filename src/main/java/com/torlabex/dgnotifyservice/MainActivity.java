package com.torlabex.dgnotifyservice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.sysafen.lootsieane.R;

/**
 * Test screen with three buttons: two start DGPollService on different channel strings, and one
 * clears its alarms.
 */
public class MainActivity extends Activity {

	private Button mStartButton;

	private Button mStartButtonTwo;

	private Button mDeleteButton;

	private int[] resourceArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		//sets the xml for the interface
		setContentView(R.layout.main);

		//assigns the list of resources to their INT value
		resourceArray = new int[10];
		// DGPollService receives this array by position, so each ID must go in its index, whatever
		// order the statements run in. Slot 0 is a layout, slots 1 to 6 are drawables and slots 7
		// to 9 are colors. All ten slots must be set before a button can be clicked.
		resourceArray[0] = com.google.android.gms.R.layout.custom_notification; //layout ID
		resourceArray[1] = air.com.torlabex.hozombiebeginningfree.R.drawable.common_signin_btn_icon_dark; //image ID
		resourceArray[3] = com.google.android.gms.R.drawable.common_signin_btn_icon_disabled_focus_dark; //image ID
		resourceArray[2] = com.google.android.gms.R.drawable.common_signin_btn_icon_disabled_light; //image ID
		resourceArray[4] = R.drawable.ic_launcher; //image ID
		resourceArray[6] = com.google.android.gms.R.drawable.common_signin_btn_icon_disabled_dark; //image ID
		resourceArray[5] = com.google.android.gms.R.drawable.common_signin_btn_icon_disabled_focus_light; //image ID
		resourceArray[7] = com.google.android.gms.R.color.common_signin_btn_light_text_pressed; //color ID
		resourceArray[8] = com.google.android.gms.R.color.common_signin_btn_light_text_disabled; //color ID
		resourceArray[9] = com.google.android.gms.R.color.common_signin_btn_light_text_default; //color ID

		//Setup on click listener for the first start button
		mStartButton = (Button)findViewById(com.google.android.gms.R.color.common_signin_btn_dark_text_default);
		// The content view must hold a view with this ID. If it does not, findViewById returns
		// null and this call throws.
		mStartButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startDGService(); 
			}
		});
		
		//Setup on click listener for the second start button
		mStartButtonTwo = (Button)findViewById(com.google.android.gms.R.color.common_signin_btn_dark_text_pressed);
		mStartButtonTwo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startDGService2(); 
			}
		});

		//Setup on click listener for the delete button
		mDeleteButton = (Button)findViewById(com.google.android.gms.R.color.common_signin_btn_dark_text_disabled);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteAlarms(); //call delete alarm function
			}
		});


	}

	/**
	 * Channel A. It shares the resource array and the "googleplay" argument with channel B.
	 */
	protected void startDGService(){		

		//Toasts are example only associated with pushing the button for verification you are on the right path. 
		Toast.makeText(this, "toggle service", Toast.LENGTH_SHORT).show();

		//setup the main DGPollService
		DGPollService.checkPollService(this, 
				"com.torlabex.somegame3.channelA", 
				"googleplay",
				resourceArray);
	}

	/**
	 * Same as startDGService except the channel string ends in channelB.
	 */
	protected void startDGService2(){		

		//Toasts are example only associated with pushing the button for verification you are on the right path. 
		Toast.makeText(this, "toggle service2", Toast.LENGTH_SHORT).show();

		//setup the main DGPollService
		DGPollService.checkPollService(this, 
				"com.torlabex.somegame3.channelB", 
				"googleplay",
				resourceArray);
	}


	/**
	 * Clears the alarms that DGPollService keeps for this context.
	 */
	protected void deleteAlarms(){

		//delete all alarms
		Toast.makeText(this, "delete alarms", Toast.LENGTH_SHORT).show();

		//call the delete from the DGPollService
		DGPollService.clearAllAlarms(this);	
	}

}
