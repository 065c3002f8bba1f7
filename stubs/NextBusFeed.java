// Stand-in for the NextBus public XML feed: java stubs/NextBusFeed.java [PORT], then point the
// client's HTTP proxy at it. It computes each answer from stubs/feed.xml, the query and the clock.
import java.io.*;
import java.net.*;
import java.time.*;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.*;
import org.w3c.dom.*;
import org.w3c.dom.ls.*;

public class NextBusFeed {
  static Document feed;
  static Map<String, List<String>> q = new HashMap<>();
  static long now, midnight;

  public static void main(String[] args) throws Exception {
    feed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse("stubs/feed.xml");
    // A plain socket, as java.net.URI refuses the "|" that the library sends unescaped.
    ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    while (true) {
      try (Socket socket = server.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String line = in.readLine(), body;
        while (!in.readLine().isEmpty()) { } // the headers
        q.clear();
        for (String pair : line.split("[ ?&]")) { // the query's pairs
          String[] kv = (pair + "=").split("=", -1);
          q.computeIfAbsent(kv[0], k -> new ArrayList<>()).add(URLDecoder.decode(kv[1], "UTF-8"));
        }
        now = System.currentTimeMillis();
        midnight = now - (now + TimeZone.getDefault().getOffset(now)) % 86400000;
        try {
          body = answer(get("command"), "route[@tag='" + get("r") + "']");
        } catch (IllegalArgumentException e) {
          body = "<Error shouldRetry='false'>" + esc(e.getMessage()) + "</Error>";
        }
        byte[] bytes = ("<body copyright='Stand-in data'>" + body + "</body>").getBytes("UTF-8");
        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes());
        socket.getOutputStream().write(bytes);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  static String answer(String command, String route) throws Exception {
    String b = "";
    Element agency = command.equals("agencyList") ? null : one(feed, "//agency[@tag='" + get("a") + "']");
    switch (command) {
      case "agencyList" -> {
        for (Element a : xp(feed, "//agency")) b += xml(a.cloneNode(false));
      }
      case "routeList" -> {
        for (Element r : xp(agency, "route")) b += xml(r.cloneNode(false)).replaceAll(" (color|opp\\w+|lat\\w+|lon\\w+)=\"[^\"]*\"", "");
      }
      case "routeConfig" -> b = xml(one(agency, route)).replaceAll(" (first|last|headway|at)=\"[^\"]*\"", "");
      case "messages" -> {
        for (String r : q.getOrDefault("r", xp(agency, "route").stream().map(e -> e.getAttribute("tag")).toList())) {
          b += messages(agency, one(agency, "route[@tag='" + r + "']").getAttribute("tag"));
        }
        b += messages(agency, "all");
      }
      case "schedule" -> {
        Element r = one(agency, route);
        for (Element dir : xp(r, "direction")) {
          List<Element> stops = xp(dir, "stop");
          // scheduleClass and serviceClass are fixed here, unlike the real feed. Every trip stops
          // at every stop of its direction, so the -1 and "--" entries of the real feed never
          // appear.
          b += String.format("<route tag='%s' title='%s' scheduleClass='2026' serviceClass='daily' direction='%s'><header>",
              get(r, "tag"), get(r, "title"), get(dir, "name"));
          for (Element stop : stops) b += "<stop tag='" + get(stop, "tag") + "'>" + get(one(r, "stop[@tag='" + get(stop, "tag") + "']"), "title") + "</stop>";
          b += "</header>";
          for (long[] trip : trips(dir)) {
            b += "<tr blockID='" + vehicle(dir, trip) + "'>";
            for (int i = 1; i < trip.length; i++) {
              b += String.format("<stop tag='%s' epochTime='%d'>%tT</stop>", get(stops.get(i - 1), "tag"), trip[i] - midnight, trip[i]);
            }
            b += "</tr>";
          }
          b += "</route>";
        }
      }
      case "vehicleLocations" -> {
        Element r = one(agency, route);
        for (Element dir : xp(r, "direction")) {
          List<Element> stops = xp(dir, "stop");
          for (long[] trip : trips(dir)) {
            // A vehicle reports at each stop it passes, up to the last.
            int passed = stops.size();
            while (passed > 0 && trip[passed] > now) passed--;
            if (passed == 0 || passed == stops.size() || trip[passed] <= Long.parseLong(get("t"))) continue;
            Element at = one(r, "stop[@tag='" + get(stops.get(passed - 1), "tag") + "']");
            // Heading and speed are always 0 and every vehicle is predictable here, unlike the
            // real feed, which reports each vehicle's own values; a vehicle is only placed at the
            // last stop its trip passed.
            b += String.format("<vehicle id='%s' routeTag='%s' dirTag='%s' lat='%s' lon='%s' secsSinceReport='%d' predictable='true' heading='0'"
                + " speedKmHr='0'/>", vehicle(dir, trip), get(r, "tag"), get(dir, "tag"), get(at, "lat"), get(at, "lon"), (now - trip[passed]) / 1000);
          }
        }
        b += "<lastTime time='" + now + "'/>";
      }
      case "predictions", "predictionsForMultiStops" -> {
        List<String> paths = new ArrayList<>();
        for (String pair : q.getOrDefault("stops", List.of())) paths.add("route[@tag='" + pair.replace("|", "']/stop[@tag='") + "']");
        if (q.containsKey("s")) paths.add(route + "/stop[@tag='" + get("s") + "']");
        if (q.containsKey("stopId")) paths.add((q.containsKey("r") ? route : "route") + "/stop[@stopId='" + get("stopId") + "']");
        for (String path : paths) {
          for (Element stop : known(agency, path)) b += predictions(agency, stop);
        }
      }
      default -> throw new IllegalArgumentException("Unknown command " + command);
    }
    return b;
  }

  /** The next departures from a route's stop in each direction, and the route's messages. */
  static String predictions(Element agency, Element stop) throws Exception {
    Element route = (Element) stop.getParentNode();
    String dirs = "", none = "";
    for (Element dir : xp(route, "direction")) {
      List<Element> stops = xp(dir, "stop");
      for (int i = 1; i <= stops.size(); i++) {
        if (!get(stop, "tag").equals(get(stops.get(i - 1), "tag"))) continue;
        String p = "";
        int count = 0;
        for (long[] trip : trips(dir)) {
          if (trip[i] <= now || count++ >= 3) continue;
          // The vehicle, block and trip tag share one id here, while the real feed gives each its
          // own value.
          p += String.format("<prediction epochTime='%d' seconds='%d' minutes='%d' isDeparture='%b' dirTag='%s' vehicle='%6$s' block='%6$s'"
              + " tripTag='%6$s'/>", trip[i], (trip[i] - now) / 1000, (trip[i] - now) / 60000, i == 1, get(dir, "tag"), vehicle(dir, trip));
        }
        if (count == 0) none = " dirTitleBecauseNoPredictions='" + get(dir, "title") + "'";
        else dirs += "<direction title='" + get(dir, "title") + "'>" + p + "</direction>";
      }
    }
    String b = String.format("<predictions agencyTitle='%s' routeTitle='%s' routeTag='%s' stopTitle='%s' stopTag='%s'%s>%s", title(agency),
        title(route), get(route, "tag"), title(stop), get(stop, "tag"), dirs.isEmpty() ? none : "", dirs);
    for (Element message : xp(agency, "message[@route='all' or @route='" + get(route, "tag") + "']")) {
      b += "<message text='" + esc(message.getTextContent().trim()) + "' priority='" + get(message, "priority") + "'/>";
    }
    return b + "</predictions>";
  }

  static String messages(Element agency, String route) throws Exception {
    String b = "<route tag='" + route + "'>";
    for (Element message : xp(agency, "message[@route='" + route + "']")) b += xml(message).replaceAll(" route=\"\\w+\"", "");
    return b + "</route>";
  }

  /** Today's trips of a direction: each its start minute, then its times at the stops. */
  static List<long[]> trips(Element dir) throws Exception {
    List<Element> stops = xp(dir, "stop");
    List<long[]> trips = new ArrayList<>();
    long last = LocalTime.parse(dir.getAttribute("last")).toSecondOfDay() / 60;
    for (long start = LocalTime.parse(dir.getAttribute("first")).toSecondOfDay() / 60; start <= last; start += Long.parseLong(get(dir, "headway"))) {
      long[] trip = new long[stops.size() + 1];
      trip[0] = start;
      for (int i = 1; i < trip.length; i++) trip[i] = midnight + (start + Long.parseLong(get(stops.get(i - 1), "at"))) * 60000;
      trips.add(trip);
    }
    return trips;
  }

  static String vehicle(Element dir, long[] trip) {
    return get(dir, "tag") + "-" + trip[0];
  }

  static String get(String name) {
    return q.getOrDefault(name, List.of("")).get(0);
  }

  static String get(Element e, String name) {
    return esc(e.getAttribute(name));
  }

  static String title(Element e) {
    return get(e, q.containsKey("useShortTitles") && e.hasAttribute("shortTitle") ? "shortTitle" : "title");
  }

  static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
  }

  static String xml(Node node) {
    LSSerializer serializer = ((DOMImplementationLS) feed.getImplementation()).createLSSerializer();
    serializer.getDomConfig().setParameter("xml-declaration", false);
    return serializer.writeToString(node);
  }

  static List<Element> xp(Object at, String path) throws Exception {
    NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, at, XPathConstants.NODESET);
    List<Element> found = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) found.add((Element) nodes.item(i));
    return found;
  }

  /** What the path finds; none means that the query named something unknown. */
  static List<Element> known(Object at, String path) throws Exception {
    List<Element> found = xp(at, path);
    if (found.isEmpty()) throw new IllegalArgumentException("Nothing matches " + path);
    return found;
  }

  static Element one(Object at, String path) throws Exception {
    return known(at, path).get(0);
  }
}
