/*
 * Declares callbacks that mark when loading starts and ends and how app initialization progresses.
 */
package lnw.interfaces;

public interface AllTestInterfaces {
	public void startLoad();
	public void endLoad();
	
	public void beginInitApp();
	public void initAppDoneOnAct(Class actclass);
}
