package h8tmp;
import org.junit.jupiter.api.Test;
class ScratchTest {
    @Test void run() throws Exception {
        String s = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("script", "/tmp/h8/s.txt"))));
        System.out.println(kd.bos.stub.runner.Runner.run(s));
    }
}
