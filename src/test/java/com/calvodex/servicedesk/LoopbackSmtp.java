/*
 * A minimal SMTP listener on the loopback address for the mail tests. start binds a free port,
 * serves one client at a time on a daemon thread and returns the ServerSocket; closing it ends the
 * loop. Each connection is greeted with 220. DATA is answered 354 and QUIT 221, which ends the
 * connection, while every other command gets 250. The lines from the first command through the
 * closing "." are stored as one mail, so envelope lines such as MAIL FROM and RCPT TO appear in
 * it.
 */
package com.calvodex.servicedesk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** A loopback SMTP listener for the tests that send mail. */
public final class LoopbackSmtp
{
	/** Starts a listener that accepts every command and adds each mail's envelope and data to the list. */
	public static ServerSocket start(List<String> mails) throws Exception
	{
		// Port 0 takes a free port, with a backlog of 5, bound to loopback only.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while(!server.isClosed())
			{
				try(Socket socket = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)); PrintWriter out = new PrintWriter(socket.getOutputStream(), true))
				{
					out.print("220 localhost SMTP\r\n");
					out.flush();
					StringBuilder mail = new StringBuilder();
					boolean data = false;
					for(String line; (line = in.readLine()) != null;)
					{
						mail.append(line).append('\n');
						// While in data mode only the lone "." line is answered; other data lines
						// get no reply (null).
						String reply = data ? (".".equals(line) ? "250 queued" : null) : line.toUpperCase().startsWith("DATA") ? "354 go ahead" : line.toUpperCase().startsWith("QUIT") ? "221 bye" : "250 ok";
						if(data && ".".equals(line))
						{
							mails.add(mail.toString());
							// Reset so a second message on the same connection starts empty.
							mail.setLength(0);
						}
						// Data mode starts after a 354 reply and ends with the "." line.
						data = data ? !".".equals(line) : reply.startsWith("354");
						if(reply != null)
						{
							out.print(reply + "\r\n");
							out.flush();
						}
						if(reply != null && reply.startsWith("221"))
						{
							break;
						}
					}
				}
				catch(Exception e)
				{
					// the next client, or the listener was closed
				}
			}
		});
		// Daemon, so an open listener never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server;
	}
}
