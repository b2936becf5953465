/*
 * Turns the "sms.send.action" send-status broadcast into a result for the owning Sms. It closes
 * the owner's progress dialog and stores an SmsEntry whose flag is true only when the result code
 * is Activity.RESULT_OK.
 */
package logic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Sms$SMSReceiver extends BroadcastReceiver
{
	Sms owner;

	@Override
	public void onReceive(Context context, Intent intent)
	{
        String action = intent.getAction();
         int resultCode = getResultCode();
         System.out.println("wo3~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
         // Broadcasts with any other action leave the dialog and resultHandler untouched.
         boolean isSendSuccess=action.equals("sms.send.action");
         try{
         if(isSendSuccess){
        	 switch (resultCode) {
 			case Activity.RESULT_OK:
 				System.out.println("wo4~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
 				owner.progressDialog.dismiss();
 				owner.resultHandler = new SmsEntry(owner,true);
 				break;
 			default:
 				owner.progressDialog.dismiss();
 				owner.resultHandler = new SmsEntry(owner,false);
 				break;
 			}
         }
         }catch(Exception e){
        	 // A failure while reporting still closes the dialog and records an unsuccessful
        	 // SmsEntry.
        	 e.printStackTrace();
        	 owner.progressDialog.dismiss();
        	 owner.resultHandler = new SmsEntry(owner,false);
        	 
         }

	}

}
