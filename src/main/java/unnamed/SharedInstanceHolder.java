/*
 * Lazily creates one JsonHelper on the first call and returns it afterwards, without locking.
 */
package unnamed;

public class SharedInstanceHolder {
	private static JsonHelper instance;
	
	public static JsonHelper getInstance(){
		if(instance == null){
			instance = new JsonHelper();
		}
		return instance;
	}
}
