/*
 * Starts the stand-ins for the programs on the network that the app talks to: the Wi-Fi
 * microscope camera (HTTP camera on TCP/UDP 8196, IP camera on TCP 80 and UDP 59123/18196) and
 * the teacher's PC software (UDP 8199, TCP file port, chat 15191, FTP 2356), all on one loopback
 * address, until the process is ended.
 * Usage: StandIns [host (127.0.0.1)] [teacher folder (target/standin-teacher)] [teacher file port (5159)]
 */
package standin;

import java.io.File;

import standin.camera.HttpCameraStandin;
import standin.camera.IpCameraStandin;
import standin.teacher.TeacherStandin;

public final class StandIns {
    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        File folder = new File(args.length > 1 ? args[1] : "target/standin-teacher");
        int filePort = args.length > 2 ? Integer.parseInt(args[2]) : TeacherStandin.FILE_PORT;
        HttpCameraStandin httpCamera = new HttpCameraStandin(host);
        IpCameraStandin ipCamera = new IpCameraStandin(host);
        TeacherStandin teacher = new TeacherStandin(host, host, folder, filePort);
        httpCamera.start();
        ipCamera.start();
        teacher.start();
        System.out.println("camera stand-ins on " + host + ": HTTP camera 8196, IP camera 80 (UDP 59123, 18196)");
        System.out.println("teacher stand-in on " + host + ": UDP 8199, files " + filePort + ", chat 15191, FTP 2356 serving "
                + folder.getAbsolutePath());
        Thread.currentThread().join();
    }
}
