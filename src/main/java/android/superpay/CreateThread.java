/*
 * Runs GameScreen setup on a separate thread started by the constructor: only type 3 calls init,
 * and every type then sets createOver to 3.
 */
package android.superpay;

public class CreateThread extends Thread {
	private GameScreen gameRun;
	private int type;
	public CreateThread(GameScreen gameRun,int type){
		this.gameRun = gameRun;
		this.type = type;
		new Thread(this).start();
	}
	public void run(){
		switch(type){
		case 1:
			break;
		case 2:
			break;
		case 3:
			gameRun.init();
			break;
		}	
		gameRun.createOver = 3;
	}	
}
