/*
 * Keeps accounts, sessions and scores only in this process's maps and answers each request under
 * one lock. Register, Login, Auth and leaderboard reads need no authenticated session, while
 * SaveScore and GetNeighbors do. GetBinaryData answers Ok with no data.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online leaderboard server, which is not this project's: answers
 * GameServerClient's POST /Do requests (key=value lines in, key=value lines out) from accounts,
 * sessions and best scores kept in memory.
 */
public final class LeaderboardServer
{
	private static final class Player
	{
		String name;
		String password;
		Map<String, Integer> best = new HashMap<>();
	}

	private static final class Session
	{
		Player player;
		String randomKey;
		boolean authenticated;
	}

	private final Map<String, Player> players = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Random random = new Random();
	private HttpServer server;

	public static void main(String[] args) throws IOException
	{
		new LeaderboardServer().start(Integer.parseInt(args[0]));
	}

	public void start(int port) throws IOException
	{
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.createContext("/Do", this::handle);
		this.server.start();
	}

	public void stop()
	{
		this.server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		byte[] body = read(exchange.getRequestBody());
		int end = body.length;
		for(int index = 1; index < body.length; ++index)
		{
			if(body[index] == -1 && body[index - 1] == -1)
			{
				end = index - 1;
				break;
			}
		}

		Map<String, String> request = new HashMap<>();
		for(String line : new String(body, 0, end, "ISO-8859-1").split("\r\n"))
		{
			int mid = line.indexOf('=');
			if(mid > 0)
			{
				request.put(line.substring(0, mid), line.substring(mid + 1));
			}
		}

		StringBuilder reply = new StringBuilder();
		synchronized(this)
		{
			this.answer(request, reply);
		}

		byte[] bytes = reply.toString().getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(200, bytes.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private void answer(Map<String, String> request, StringBuilder reply)
	{
		String action = request.getOrDefault("action", "");
		String name = request.getOrDefault("Nickname", "");
		Session session = this.sessions.get(request.getOrDefault("sessionKey", ""));
		String board = request.get("gameid") + "/" + request.get("leaderBoardId");
		switch(action)
		{
		case "Register":
			if(this.players.containsKey(name.toLowerCase()))
			{
				status(reply, "DuplicateLogin");
				return;
			}

			Player player = new Player();
			player.name = name;
			player.password = request.getOrDefault("password", "").toLowerCase();
			this.players.put(name.toLowerCase(), player);
			status(reply, "Ok");
			return;
		case "Login":
			if(!this.players.containsKey(name.toLowerCase()))
			{
				status(reply, "LoginNotFound");
				return;
			}

			Session opened = new Session();
			opened.player = this.players.get(name.toLowerCase());
			opened.randomKey = Long.toString(this.random.nextInt(1000000));
			String key = Long.toString(Math.abs(this.random.nextLong()));
			this.sessions.put(key, opened);
			status(reply, "Ok");
			field(reply, "sessionKey", key);
			field(reply, "randomKey", opened.randomKey);
			return;
		case "Auth":
			if(session == null || !hash(session.player.password + session.randomKey).equals(request.get("randomKey")))
			{
				status(reply, "InvalidPassword");
				return;
			}

			session.authenticated = true;
			status(reply, "Ok");
			return;
		case "GetLeaderBoardRecords":
			status(reply, "Ok");
			this.rows(reply, this.ranking(board), board, Integer.parseInt(request.get("startPos")), Integer.parseInt(request.get("count")));
			return;
		case "GetBinaryData":
			status(reply, "Ok");
			return;
		default:
			break;
		}

		if(session == null || !session.authenticated)
		{
			status(reply, "NotLoggedIn");
			return;
		}

		if(action.equals("SaveScore"))
		{
			int score = Integer.parseInt(request.get("score"));
			session.player.best.merge(board, score, Math::max);
			status(reply, "Ok");
		}
		else if(action.equals("GetNeighbors"))
		{
			List<Player> ranking = this.ranking(board);
			int rank = ranking.indexOf(session.player);
			int count = Integer.parseInt(request.get("count"));
			status(reply, "Ok");
			if(rank >= 0)
			{
				this.rows(reply, ranking, board, Math.max(0, Math.min(rank - count / 2, ranking.size() - count)), count);
			}
		}
		else
		{
			status(reply, "UnknownAction");
		}
	}

	/** The players with a score on a leaderboard, best first. */
	private List<Player> ranking(String board)
	{
		List<Player> ranking = new ArrayList<>();
		for(Player player : this.players.values())
		{
			if(player.best.containsKey(board))
			{
				ranking.add(player);
			}
		}

		ranking.sort((a, b) -> b.best.get(board) - a.best.get(board));
		return ranking;
	}

	private void rows(StringBuilder reply, List<Player> ranking, String board, int start, int count)
	{
		for(int row = 0; row < count && start + row < ranking.size(); ++row)
		{
			Player player = ranking.get(start + row);
			field(reply, "Pos." + row, Integer.toString(start + row + 1));
			field(reply, "Player." + row, player.name);
			field(reply, "Score." + row, Integer.toString(player.best.get(board)));
		}
	}

	/** The hash GameServerClient.appendKeys sends: password and random key, times 33 plus each char. */
	static String hash(String text)
	{
		int h = 0;
		for(char c : text.toCharArray())
		{
			h = (h << 5) + h + c;
		}

		return Long.toString(Math.abs(h));
	}

	private static void status(StringBuilder reply, String status)
	{
		field(reply, "Status", status);
	}

	private static void field(StringBuilder reply, String key, String value)
	{
		reply.append(key).append('=').append(value).append("\r\n");
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for(int count; (count = in.read(buffer)) != -1; )
		{
			out.write(buffer, 0, count);
		}

		return out.toByteArray();
	}
}
