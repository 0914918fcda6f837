/*
 * A loopback-only TCP server that handles one request line per connection, one connection at a
 * time, and drives a screen-reading and keyboard helper. Command-line options first adjust colour
 * tolerances, then run_robot accepts requests forever. A request can be a ping answered with "0",
 * a query that loads dump.png and returns the first pixel within a window whose colour is near a
 * per-icon-type reference, or a key event fired through java.awt.Robot. Tolerances and the query
 * counter are static state shared by the request handlers.
 */
import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

public class jrobotserver {

	/**
	 * Copies in 1024-byte chunks; the loop ends when read returns 0 or -1 at end of stream.
	 */
	static void copy( File source, File target ) throws IOException
	{
		InputStream  in  = new FileInputStream(source);
		OutputStream out = new FileOutputStream(target);
		
		//copy file by buffer
		byte[] buffer = new byte[1024];
		int length;
		while ((length = in.read(buffer)) > 0){
			out.write(buffer, 0, length);
		}
		
		in.close();
		out.close();
	}

	// receiving
	static final int RT_TYPE = 1; // receive dummy request, send "0"
	/**
	 * A query line is "2 wx wy ww wh type" and gets "x y" or "-1 -1" back.
	 */
	static final int RT_QUERY = 2; // receive search window & icon type, send icon location
	/**
	 * An input line is "3 d". Values 0 to 3 press a key, and 4 to 7 release the same key.
	 */
	static final int RT_INPUT = 3; // receive keyboard input
	
	// keyboard input directions
	static final int IN_LEFT = 0;
	static final int IN_RIGHT = 1;
	static final int IN_UP = 2;
	static final int IN_DOWN = 3;
	
	/**
	 * Indexed by the IN_ direction values, so the order must match them.
	 */
	static final int[] vkeys = new int[] { KeyEvent.VK_LEFT, 
		KeyEvent.VK_RIGHT,
		KeyEvent.VK_UP,
		KeyEvent.VK_DOWN
	};
	
	// icon types that can be queried
	static final int OT_GATE = 1; // gate to next level
	static final int OT_EXIT = 2; // exit on this level
	static final int OT_TARGET = 3; // targeted target
	static final int OT_DOCK = 4; // gate discharge docking icon
	static final int OT_DOCKLIGHT1 = 5; // gate docking light marker
	static final int OT_DOCKLIGHT2 = 6; // gate docking light marker
	static final int OT_DOCKNOFOCUS = 7; // targeted target out of focus
	
	// gate locator defaults
	static final int GATE_R = 3;
	/**
	 * With GATE_TOLERANCE 50, this channel matches values 142 to 242.
	 */
	static final int GATE_G = 0xc0;
	static final int GATE_B = 0xe6;
	static final int GATE_TOLERANCE = 50;
	
	// exit locator defaults
	static final int EXIT_R = 0;
	static final int EXIT_G = 0xff;
	static final int EXIT_B = 0;
	static final int EXIT_TOLERANCE = 50;
	
	// target locator defaults
	static final int TARGET_R = 240;
	static final int TARGET_G = 0;
	static final int TARGET_B = 0;
	static final int TARGET_TOLERANCE = 50;

	// server port
	static final int SERVER_PORT = 44444;
	
	// tolerances settings
	static int exit_tolerance = EXIT_TOLERANCE;
	static int gate_tolerance = GATE_TOLERANCE;
	static int target_tolerance = TARGET_TOLERANCE;
	
	// debug
	static int counter = 0;

	private static void options(String[] args) 
	{
		int i;
		for( i=0; i < args.length ; i++ )
		{
			// Only arguments of the form key=number with exactly one '=' are used. "et=" splits
			// into one element and is ignored. Keys other than et and gt, in any case, are
			// ignored.
			if(args[i].matches(".*=.*"))
			{
				String[] kv = args[i].split("=");
				if( kv.length == 2 )
				{
					int value = 0;
					String key = kv[0];
					try {
						value = Integer.parseInt(kv[1]);
					} catch( java.lang.NumberFormatException e ) {
						System.out.println("numeric parameter expected for option " + key );
						continue;
					}
					if(key.toLowerCase().equals("et"))
						exit_tolerance = value;
					else if(key.toLowerCase().equals("gt"))
						gate_tolerance = value;
				}
			}
		}

	}

	private static coordinates find_icon(BufferedImage image, int x, int y, int width, int height, int r, int g, int b, int tolerance) 
	{
		int c;
		int i,j;
		int imgw = image.getWidth();
		int imgh = image.getHeight();

		// x and y are reused as scan cursors, so the window's left edge is kept here to reset x on
		// each row.
		final int left = x;

		// we have limited width x height positions in which to search
		// start from top left and work rightwards and downwards looking for first match
		for( j=0; j < height && y < imgh ; j++, y++ )
		{
			// Scanning is row by row, left to right. The window is clipped at the image's right
			// and bottom edges, so a window starting past the image finds nothing.
			for( x = left, i=0 ; i < width && x < imgw ; x++, i++) 
			{
				// getRGB returns packed ARGB, so the shifts extract red, green and blue and ignore
				// alpha.
				c = image.getRGB(x, y);
				// Compare with tolerance
				if( (Math.abs(((c >> 16) & 0xff) - r) <= tolerance) && 
					(Math.abs(((c >>  8) & 0xff) - g) <= tolerance) && 
					(Math.abs(((c >>  0) & 0xff) - b) <= tolerance) )
				{
				   // Example: gate reference (3,192,230) with tolerance 50. Pixel (40,200,230)
				   // differs by 37, 8 and 0, so it matches.
				   return new coordinates(x, y);
				}
			}
		}

		// Also returned when width or height is 0, because no pixel is tested.
		return new coordinates(-1,-1);
	}

	// return position of the first pixel matching the icon type within the search window
	private static coordinates get_icon_position(int wx, int wy, int ww, int wh, int type)
	{
		if( wx < 0 || wy < 0 || ww < 0 || wh < 0 ) 
		{
			System.out.println("bad position options!");
			return new coordinates(-1,-1);
		}
		// Read image from screen buffer dump file
		BufferedImage image;
		try {
		    // The file is re-read from the working directory on every query, so each answer
		    // reflects its current contents.
		    image = ImageIO.read(new File("dump.png"));
			// ImageIO.read returns null when no reader handles the file. Throwing here sends that
			// case down the same error path as a read failure.
			if( image == null )
				throw new IOException("dump.png is not a readable image");
		} catch (IOException e) {
			System.out.println(e);
			return new coordinates(-1,-1);
		}

		if( type == OT_GATE )
		{
			return find_icon(image, wx, wy, ww, wh, GATE_R, GATE_G, GATE_B, gate_tolerance );
		}
		else if( type == OT_EXIT )
		{
			return find_icon(image, wx, wy, ww, wh, EXIT_R, EXIT_G, EXIT_B, exit_tolerance );
		}
		else if( type == OT_TARGET || type == OT_DOCK || type == OT_DOCKLIGHT1 || type == OT_DOCKLIGHT2
			|| type == OT_DOCKNOFOCUS )
		{
			// Types 3 to 7 all search for the same red reference colour.
			return find_icon(image, wx, wy, ww, wh, TARGET_R, TARGET_G, TARGET_B, target_tolerance );
		}
		else
		{
			return new coordinates(-1,-1);
		}	
	}

	// make sure we say hello
	private static void print_server_info()
	{
		System.out.println("port: " + SERVER_PORT);
		System.out.println("gate tolerance: " + gate_tolerance);
		System.out.println("exit tolerance: " + exit_tolerance);
	}

	private static void run_robot()
	{
		InetAddress ia;
		ServerSocket ss;
		Socket s;
		Robot r;

		print_server_info();

		try
		{
			ia = InetAddress.getByName("127.0.0.1");
			ss = new ServerSocket();
			ss.bind(new InetSocketAddress(ia, SERVER_PORT));
		}
		catch( java.io.IOException e ) {
			System.out.println(e);
			return;
		}

		while( true )
		{
			try
			{
				s = ss.accept();
				// A client that sends no line within 10 seconds makes readLine throw. The outer
				// catch then closes the socket.
				s.setSoTimeout(10000); // 10 second timeout

				String[] sa;
				int wx,wy,ww,wh,icon_type,msg_type;
				try
				{
					BufferedReader bis = new BufferedReader( new InputStreamReader(s.getInputStream()) );
					BufferedWriter bos = new BufferedWriter( new OutputStreamWriter(s.getOutputStream()) );

					String line = bis.readLine();
					if( line == null ) {
						// connection closed without a request
						s.close();
						continue;
					}
					// Tokens are split on single spaces, so doubled spaces produce empty tokens
					// that fail to parse. An empty line gives one empty token and ends as "bad
					// request".
					sa = line.split(" ");
					// Test message type
					if( sa.length > 0 ) {
						try {
							msg_type = Integer.parseInt(sa[0]);
						} catch( NumberFormatException e ) {
							msg_type = -1;
							System.out.println(e);
						}
					}
					else
						msg_type = -1;

					// Process request
					switch(msg_type) 
					{
						case RT_TYPE:
							try {
								if( sa.length == 1 ) {
									// write dummy
									bos.write("0\n");
									// Closing the writer flushes the reply. It also closes the
									// socket's output stream, which closes the socket.
									bos.close();
								}
							} 
							catch (java.io.IOException e) { System.out.println(e); }
							break;
						case RT_QUERY:
							// A query with the wrong number of fields gets no reply, and the
							// connection is simply closed.
							if( sa.length == 6 )
							{
								try {
									wx = Integer.parseInt(sa[1]);
									wy = Integer.parseInt(sa[2]);
									ww = Integer.parseInt(sa[3]);
									wh = Integer.parseInt(sa[4]);
									
									icon_type = Integer.parseInt(sa[5]);
								} catch( java.lang.NumberFormatException e ) {
									System.out.println(e);
									try {
										s.close();
									} catch (java.io.IOException e2) { System.out.println(e2); }
									continue;
								}

								// determine icon coordinates in the search window
								try {
									coordinates sp = get_icon_position(wx, wy, ww, wh, icon_type);
									String coord_string = "-1 -1\n";
									
									if( sp.getX() >= 0 && sp.getY() >= 0 )
										coord_string = sp.getX() + " " + sp.getY() +"\n";
									// Console log of the request count, window height and reply.
									System.out.print( counter + " " + wh + " " + coord_string );
									bos.write( coord_string );
									bos.close();
									counter += 1;
								} catch( java.io.IOException e ) { System.out.println(e.getMessage()); }
							}
							break;
						case RT_INPUT:
							if( sa.length == 2 )
							{
								// fire our keyboard events
								try {
									// Example: "3 5" releases vkeys[1], the right arrow. A pressed
									// key stays held until a matching release request arrives. No
									// reply is written for input requests.
									r = new Robot();
									int direction = Integer.parseInt(sa[1]);
									if( direction < 0 || direction >= 2 * vkeys.length ) {
										System.out.println("bad direction");
									} else if( direction >= vkeys.length ) {
										r.keyRelease(vkeys[direction - vkeys.length]);
									} else {
										r.keyPress(vkeys[direction]);
									}
								} catch( AWTException e ) { System.out.println(e); }
								catch( NumberFormatException e ) { System.out.println(e); }
							}
							break;
						default:
							System.out.println("bad request");
							break;
					}
				}
				catch( java.io.IOException e ) 
				{
					System.out.println(e);
					try {
						s.close();
					} catch (java.io.IOException e2) { System.out.println(e2); }
					continue;
				}

				try {
					s.close();
				} catch (java.io.IOException e) { System.out.println(e); }
			}
			catch( java.io.IOException e ) {
				System.out.println(e);
			}
		}
	}
	
	public static void main(String[] args) {

		// Options are parsed before the server starts, so the printed tolerances reflect the
		// arguments.
		options(args);
		run_robot();
	}
}
