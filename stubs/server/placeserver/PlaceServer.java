// Stand-in for PathFinder's place server (geoserver.example/pathfinder.aspx and
// www.trailguide.example/planner.aspx), which can't be had here. It answers each request from
// stubs/server/places.txt, computed from the request's loc=(lat,lon): the location itself first, then the
// hills within RADIUS miles with their bearing (degrees from north) and distance (miles), and the paths
// that cross PathFinder's grid (500 by 500 centred on the location, GRID units a degree, x to the east,
// y to the south).
package placeserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PlaceServer {
	static final double RADIUS = 10;
	static final double EARTH_MILES = 3958.8;
	static final double GRID = 2901;
	static final Pattern LOC = Pattern.compile("loc=\\(([-0-9.]+),([-0-9.]+)\\)");

	public static HttpServer start(int port) throws IOException {
		List<String[]> places = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get("stubs/server/places.txt"))) {
			if (!line.startsWith("#")) {
				places.add(line.split(",", -1));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		HttpHandler handler = exchange -> {
			byte[] body = answer(places, exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		};
		server.createContext("/pathfinder.aspx", handler);
		server.createContext("/planner.aspx", handler);
		server.start();
		return server;
	}

	static String answer(List<String[]> places, String query) {
		Matcher loc = LOC.matcher(query);
		loc.find();
		double lat = Double.parseDouble(loc.group(1));
		double lon = Double.parseDouble(loc.group(2));
		StringBuilder xml = new StringBuilder("<RESULT>\n");
		xml.append(site("Location", 0, 0, lat, lon, ""));
		for (String[] place : places) {
			if (place[0].equals("hill")) {
				double hillLat = Double.parseDouble(place[2]);
				double hillLon = Double.parseDouble(place[3]);
				double miles = distance(lat, lon, hillLat, hillLon);
				if (miles <= RADIUS) {
					xml.append(site(place[1], bearing(lat, lon, hillLat, hillLon), miles, hillLat, hillLon,
					        "<HEIGHT>" + place[4] + "</HEIGHT>"));
				}
			} else {
				StringBuilder points = new StringBuilder();
				boolean onGrid = false;
				for (int i = 3; i < place.length; i++) {
					String[] point = place[i].split(" ");
					double x = 250 + (Double.parseDouble(point[1]) - lon) * GRID;
					double y = 250 - (Double.parseDouble(point[0]) - lat) * GRID;
					onGrid |= x >= 0 && x <= 500 && y >= 0 && y <= 500;
					points.append(String.format(Locale.ROOT, "<X>%.1f</X><Y>%.1f</Y>", x, y));
				}
				if (onGrid) {
					xml.append("<PATH><ID>" + place[1] + "</ID><SURFACE>" + place[2] + "</SURFACE>" + points + "</PATH>\n");
				}
			}
		}
		return xml.append("</RESULT>\n").toString();
	}

	static String site(String name, double bearing, double miles, double lat, double lon, String height) {
		return String.format(Locale.ROOT, "<SITE><NAME>%s</NAME><BEAR>%.0f</BEAR><DIST>%.2f</DIST>%s<LAT>%s</LAT><LONG>%s</LONG></SITE>\n",
		        name.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;"), bearing, miles, height, lat, lon);
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
		        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_MILES * Math.asin(Math.sqrt(a));
	}

	static double bearing(double lat1, double lon1, double lat2, double lon2) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dLon = Math.toRadians(lon2 - lon1);
		double theta = Math.atan2(Math.sin(dLon) * Math.cos(phi2),
		        Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon));
		return (Math.toDegrees(theta) + 360) % 360;
	}
}
