/*
 * Wraps a native request whose long result becomes a Game object.
 */
package be.teltadex.tetsuki;

public class GameRequest extends BaseRequest
{
	public GameRequest( long pointer )
	{
		super ( pointer );
	}
	
	public Game getResult()
	{
		return new Game ( getLongResult() );
	}

	private native long getLongResult();
}
