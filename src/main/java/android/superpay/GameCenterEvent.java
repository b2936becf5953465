/*
 * Keeps five-entry purchase-point tables and one lazily created shared instance bound to a Sword;
 * send currently does nothing.
 */
package android.superpay;

public class GameCenterEvent {
 private static GameCenterEvent GameCenter = null;
 
   /**
    * mdoId, SMS_ID and PointName each hold five entries, one per purchase point.
    */
   public static byte []mdoId={2,3,4,5,1};
  static int [][] SMS_ID={
	  {1,2},{1,2},{1,2},{1,1},{1,2},
  };

  private boolean ResultBack=false;	
  private boolean success=false;
  private String [] PointName={"\u8d2d\u4e70\u91d1\u94b1","\u8d2d\u4e70\u7075\u6c14","\u5fa1\u5251\u98de\u884c","\u706d","\u5f00\u542f\u5168\u90e8\u5173\u5361"};
  
  Sword game=null;
  
  
  public GameCenterEvent(Sword game){
   this.game=game;
  }
  /**
   * Only the first call's Sword is kept; later arguments are ignored.
   */
  public static GameCenterEvent getInstance(Sword game)
    {
    	if(GameCenter==null)
    		GameCenter= new GameCenterEvent(game);
    	return GameCenter;
    }
  // Purchase is not wired up; this is a no-op.
  public void send(byte buyPoint){
  }
}
