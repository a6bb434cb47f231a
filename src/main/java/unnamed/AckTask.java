package unnamed;

public class AckTask extends CallbackTask {
}
