import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;

// starts the server as the program does and talks to it as a client does
public class jrobotservertest {

	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeClass
	public static void start() throws Exception
	{
		// 4 x 2 dump: row 0 near-gate (off by 30), gate, black, near-exit (off by 40); row 1 exit, black, target, black
		BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0x21c0e6);
		image.setRGB(1, 0, 0x03c0e6);
		image.setRGB(3, 0, 0x00d700);
		image.setRGB(0, 1, 0x00ff00);
		image.setRGB(2, 1, 0xf00000);
		ImageIO.write(image, "png", new File("dump.png"));

		System.setOut(new PrintStream(printed, true));
		Thread server = new Thread(() -> jrobotserver.main(new String[] { "gt=10", "et=x" }));
		server.setDaemon(true);
		server.start();
		for( int i = 0; i < 100; i++ )
		{
			try
			{
				request("1");
				return;
			}
			catch( java.net.ConnectException e ) { Thread.sleep(100); }
		}
	}

	// sends one request line on its own connection, returns the answer line or null
	static String request( String line ) throws Exception
	{
		try( Socket s = new Socket("127.0.0.1", jrobotserver.SERVER_PORT) )
		{
			s.setSoTimeout(10000);
			Writer w = new OutputStreamWriter(s.getOutputStream());
			w.write(line + "\n");
			w.flush();
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	@Test
	public void options_set_gate_tolerance_and_reject_non_numeric() throws Exception
	{
		String out = printed.toString();
		assertTrue(out, out.contains("gate tolerance: 10"));
		assertTrue(out, out.contains("numeric parameter expected for option et"));
		assertTrue(out, out.contains("exit tolerance: 50"));
		// with the default tolerance the near-gate pixel at 0 0 would match
		assertEquals("1 0", request("2 0 0 4 2 1"));
	}

	@Test
	public void dummy_request_answers_zero() throws Exception
	{
		assertEquals("0", request("1"));
	}

	@Test
	public void query_answers_first_matching_pixel_in_window() throws Exception
	{
		assertEquals("3 0", request("2 0 0 4 2 2"));
		assertEquals("2 1", request("2 1 1 3 1 3"));
		assertEquals("2 1", request("2 0 0 4 2 7"));
		assertEquals("-1 -1", request("2 2 0 2 2 1"));
		assertEquals("-1 -1", request("2 -1 0 2 2 1"));
		assertEquals("-1 -1", request("2 0 0 4 2 8"));
		// window reaching past the right and bottom edges of the dump
		assertEquals("-1 -1", request("2 3 0 5 5 1"));
	}

	@Test
	public void input_presses_and_releases_arrow_key() throws Exception
	{
		LinkedBlockingQueue<String> keys = new LinkedBlockingQueue<>();
		JFrame frame = new JFrame("keys");
		frame.addKeyListener(new KeyAdapter()
		{
			public void keyPressed( KeyEvent e ) { keys.add("press " + e.getKeyCode()); }
			public void keyReleased( KeyEvent e ) { keys.add("release " + e.getKeyCode()); }
		});
		frame.setSize(100, 100);
		frame.setVisible(true);
		frame.toFront();
		frame.requestFocus();
		for( int i = 0; i < 50 && !frame.isFocused(); i++ )
			Thread.sleep(100);
		try
		{
			assertNull(request("3 0"));
			assertEquals("press " + KeyEvent.VK_LEFT, keys.poll(5, TimeUnit.SECONDS));
			assertNull(request("3 4"));
			assertEquals("release " + KeyEvent.VK_LEFT, keys.poll(5, TimeUnit.SECONDS));
			for( String bad : new String[] { "3 -1", "3 8", "3 x" } )
				assertNull(request(bad));
			assertEquals("0", request("1"));
			assertNull(keys.poll(1, TimeUnit.SECONDS));
		}
		finally
		{
			frame.dispose();
		}
	}

	@Test
	public void unknown_request_gets_no_answer_and_server_goes_on() throws Exception
	{
		assertNull(request("9"));
		assertEquals("0", request("1"));
		// a connection closed without a request line
		new Socket("127.0.0.1", jrobotserver.SERVER_PORT).close();
		assertEquals("0", request("1"));
	}
}
