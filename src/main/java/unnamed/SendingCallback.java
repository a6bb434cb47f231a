package unnamed;

public interface SendingCallback  {
}
