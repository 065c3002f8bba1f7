// Prints the agencies, the first one's routes and the predictions at its first route's first stop.
import com.dorlavex.core.nextbus.webservice.NBRemoteApi;
import java.io.File;

public class Example {
  public static void main(String[] args) throws Exception {
    // The folder holds the response cache; true for the boolean arguments below would answer only
    // from it, and false lets the calls reach the server.
    NBRemoteApi api = new NBRemoteApi(new File("target/example-cache"));
    var agencies = api.getAgencyList(false).agencies;
    agencies.forEach(a -> System.out.println("Agency: " + a.title));
    var routes = api.getRouteList(agencies.get(0).tag, false).routes;
    routes.forEach(r -> System.out.println("Route: " + r.title));
    var route = api.getRouteConfig(agencies.get(0).tag, routes.get(0).tag).route;
    // Takes the first predictions element, which covers the first route's first stop.
    var p = api.getCommandPredictionForRouteAtStop(agencies.get(0).tag, false, route.tag, route.stops.get(0).tag).predictions.get(0);
    // Prints one line per upcoming arrival, such as "S, O: 4 min".
    for (var d : p.directions) d.predictions.forEach(n -> System.out.println(p.stopTitle + ", " + d.title + ": " + n.minutes + " min"));
  }
}
