/*
 * Wraps a native game record through NativeObject's pointer. The constructors build one from a
 * game, from empty game settings, from a file path, or from a pointer fetched by id. Native
 * methods load, name, save and delete records, and getGame and getBoard return new wrappers around
 * native pointers on each call.
 */
package be.teltadex.tetsuki;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Document extends NativeObject {	
	static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	
	public native void unload();
	public native int getID();
	public native String getName();
	public native boolean getReadOnly();
	public native void setReadOnly(boolean value);
	public native void save(boolean autoNameIfNeeded);
	
	public static native int getDirectorySize();
	public static native int getIDAtIndex(int index);
	public static native void setGamesPath(String path);
	public static native void deleteDocument(int id);
	
	/**
	 * Each call wraps a freshly fetched native pointer for the given id in a new object.
	 */
	public static Document getDocument(int id){
		return new Document(getLongDocument(id));
	}
	
	public Game getGame(){
		return new Game(getLongGame());
	}
	
	/**
	 * The native date string is parsed as year/month/day; on any parse failure the current date is
	 * returned instead of an error.
	 */
	public Date getDate(){
		try {
			return dateFormat.parse(getStringDate());
		} catch(Exception e) {
			return new Date();
		}
	}
	
	public Goban getBoard(){
		return new Goban(getLongBoard());
	}
	
	//A Document wraps a NativeDocument pointer. 
	public Document(Game game, boolean autoNameIfNeeded){
		super(newDocument(game.nativePointer, autoNameIfNeeded));
	}
	
	public Document(GameSettings settings){
		super(newEmptyDocument(settings.nativePointer));
	}
	
	//A Document can be instantiated from a NativeDocument pointer.
	private Document(long nativePointer){
		super(nativePointer);
	}
	
	private static native long getLongDocument (int index);
	
	//A Document can be instantiated based on the path of a file.
	public Document(String path){
		super(newDocumentFromFile (path));
	}
	
	private static native long newDocument(long gamePointer, boolean autoNameIfNeeded);
	private static native long newEmptyDocument(long gameSettingsPointer);
	private static native long newDocumentFromFile (String path);
	
	private native long getLongGame(); 
	private native String getStringDate(); 
	private native long getLongBoard();	
	
	

}
