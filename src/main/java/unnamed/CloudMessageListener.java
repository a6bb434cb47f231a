package unnamed;

public interface CloudMessageListener  {
}
