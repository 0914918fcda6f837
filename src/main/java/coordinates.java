// location of a pixel found in the screen dump, -1 -1 when none was found
public class coordinates {

	private final int x;
	private final int y;

	coordinates( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	int getX()
	{
		return x;
	}

	int getY()
	{
		return y;
	}
}
