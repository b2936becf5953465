package javax.microedition.b;

public abstract class a_2 {
   /**
    * Protected, so only subclasses instantiate it; b_2.b() loads one by class name.
    */
   protected a_2() {
   }
}
