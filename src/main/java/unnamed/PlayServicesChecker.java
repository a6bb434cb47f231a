package unnamed;

/**
 * The Play Services availability check of {@link GcmManager} under the name the push
 * registration uses (both classes are named GcmManager in their packages).
 */
public class PlayServicesChecker extends GcmManager {
}
