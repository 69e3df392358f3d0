/*
 * Background thread that walks host numbers 1 to 255 after the prefix in the smb_search_subnet
 * preference (default 192.168.1.) and asks each address for its NetBIOS names through jCIFS. Each
 * address that answers is reported to the observer, on this thread, as a Computer holding the
 * first returned name and the address.
 */
package pl.lorratec.explorer.SMBExplorer;

import java.net.UnknownHostException;

import jcifs.netbios.NbtAddress;

import pl.lorratec.explorer.SolidExplorerApplication;

public class SubnetScanner extends Thread {

    private ScanObserver observer;
    private boolean interrupt = false;

    public SubnetScanner(int timeout, ScanObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        // The first three parts of the addresses, from the settings (for example "10.0.0.").
        String base = SolidExplorerApplication.getPreferences().getString("smb_search_subnet", "192.168.1.");
        // Stops on either the thread's interrupt status or the own flag; the flag stays set even
        // if the status is cleared elsewhere.
        for(int i = 1; i < 256 && !interrupted() && !interrupt ; i++) {
            String addr = base+i;
            NbtAddress[] addresses;
            try {
                addresses = NbtAddress.getAllByAddress(addr);
                observer.computerFound(new Computer(addresses[0].getHostName(), addr));
            } catch(UnknownHostException exc) {
                exc.printStackTrace();
            }
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        interrupt = true;
    }

    public class Computer {
        public String name;
        public String addr;

        public Computer(String name, String addr) {
            this.name = name;
            this.addr = addr;
        }
    }

    public static interface ScanObserver {
        public void computerFound(Computer computer);
    }

}
