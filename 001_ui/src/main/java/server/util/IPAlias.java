package server.util;

import data.PreferencesConstants;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import pipeline.Preferences;

import util.NativeCalls;

/**
 * Uses <code>sudo ifconfig </code> to create an alias ( e.g. " eth0:1 " ) for
 * failover support. Extracts the PID of the pipeline server process so that it
 * can create a script to remove the IP alias once the server is no longer up.
 */
public class IPAlias {

    private final String ifconfig;
    private final String netmask;
    private final String localIPAddress;
    private final String hostIPAddress;

    /**
     * Both addresses are resolved once here; an unresolvable local host or alias address throws
     * UnknownHostException and no IPAlias is built.
     */
    public IPAlias(final String address) throws UnknownHostException {
        ifconfig = "sudo /sbin/ifconfig ";
        netmask = "netmask 255.255.255.0";

        // Get the local IP (e.g. 192.168.0.2) from the system.
        localIPAddress = InetAddress.getLocalHost().getHostAddress();
        
        // Get the virtual IP (e.g. 192.168.0.4) from the configurations.
        hostIPAddress = InetAddress.getByName(address).getHostAddress();
    }

    public void addIPAlias() {
        try {
            final long startTime = System.currentTimeMillis();

            String selectedInterface = Preferences.getPreferences().
                    getPref( PreferencesConstants.KEY_FailoverAliasInterface);

            // An empty preference means auto-detect: the interface holding the local address is
            // used, with the first free sub-interface number.
            if ( selectedInterface.length() == 0 ){
                // The code will automatically determine the primary interface
                // and configure the rest.
                selectedInterface = getPrimaryInterface();
                selectedInterface = selectedInterface + ":" +
                        getAvailableSubInterfaceNum( selectedInterface );
            }
            else {// use what is given in the config
                // A configured interface and number are joined as given, e.g. "eth0" and "1" give
                // "eth0:1".
                selectedInterface = selectedInterface + ":" +
                        Preferences.getPreferences().getPref(
                        PreferencesConstants.KEY_FailoverAliasSubInterfaceNum);
            }

            if ( selectedInterface.contains( ":" ) ) {

                final String command = ifconfig + " " +
                        selectedInterface + " " + hostIPAddress + " " + netmask;
                final Process p = Runtime.getRuntime().exec(command);
                // The alias must exist before the remover process starts watching the server.
                final int exitCode = p.waitFor();									//wait for process to complete

                NativeCalls.releaseProcess(p);
                if ( exitCode != 0 ) {
                    throw new IOException( "Alias command exited with status " + exitCode );
                }
            }

            System.out.println("IP Alias created on " +
                    selectedInterface + " [" + ( System.currentTimeMillis() -
                    startTime ) + "ms]" );

            // The alias is tied to this server's lifetime: the watcher drops it once the server
            // PID is gone.
            createIPAliasRemoverProcess(selectedInterface);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Probes sub-interfaces 0 to 254 in order and returns the first whose ifconfig output has no
     * "inet addr". If all are taken the JVM exits with status 1, so the null return is never
     * reached by a caller.
     */
    private String getAvailableSubInterfaceNum(final String ifcName) throws IOException {

        final byte[] buff = new byte[512];
        final String prefix = "inet addr";

        for ( int i = 0 ; i < 255 ; i++ ) {
            final Process p = Runtime.getRuntime().exec(ifconfig + " " + ifcName + ":" + i);
            // Only one read of up to 512 bytes is examined, so "inet addr" must appear within it.
            final int read = p.getInputStream().read(buff);
            NativeCalls.releaseProcess(p);
            // Only look at what this sub interface printed.
            final String output = read > 0 ? new String(buff, 0, read) : "";
            
            final int index = output.indexOf( prefix );
            if ( index == -1 ){
                return Integer.toString(i);
            }
        }

        System.err.println( "Failed to find available sub interface for " + ifcName );
        System.err.println( "All sub interfaces ( 0-254 ) are busy. Try to start server with " +
                "custom FailoverAliasSubInterfaceNum property" + ifcName );
        System.err.println( "Exiting Pipeline" );
        System.exit( 1 );
        return null;
    }

    /**
     * Returns the name of the first interface carrying the local address, or null if none does.
     * Exits if that same interface already carries the alias address.
     */
    private String getPrimaryInterface() throws SocketException {

        String ifcName = null;

        final Enumeration<NetworkInterface> nicsEnum = NetworkInterface.getNetworkInterfaces();
        
        NetworkInterface nic = null;
        while ( nicsEnum.hasMoreElements()  ) {
            nic = nicsEnum.nextElement();

            final Enumeration<InetAddress> addressesEnum = nic.getInetAddresses();

            InetAddress inetAddress = null;

            boolean hasHostAddress = false;

            while ( addressesEnum.hasMoreElements()  ) {

                inetAddress = addressesEnum.nextElement();
                final String currentIP = inetAddress.getHostAddress();

                if ( currentIP.equals( localIPAddress ) ) {
                    ifcName = nic.getName();
                }
                else if ( currentIP.equals( hostIPAddress ) ) {
                    hasHostAddress = true;
                }
            } // End of while loop

            // Interfaces without the local address are skipped, even if they carry the alias
            // address.
            if ( ifcName == null ) {
                continue;
            }

            if ( hasHostAddress ) {
                System.err.println( "ERROR: Can't create IP alias for failover." +
                        "\nThe " + ifcName + " interface already has" +
                        " an IP "+ hostIPAddress + "." + "\nExiting Pipeline" );
                System.exit(1);
            }

            break;
        } // End of while loop

        return ifcName;
    }
    
    /**
     * Reads the process ID of the pipeline server from a text file and runs 
     * a shell script which will continuously check whether the 
     * server is running based on the PID. Once the server is down, it will 
     * execute the " /sbin/ifconfig eth0:1 down " command to destroy the IP alias.
     * @param interfaceName 
     */
    private void createIPAliasRemoverProcess(final String interfaceName) {
            
            final int sleepSeconds = 2;
            final String dropAliasCmd = ifconfig + " " + interfaceName + " down";
            // Relative path, resolved against the working directory; its first line is taken as
            // the server PID.
            final String processIdPath = "running.pid";
            
            try {
                final BufferedReader input =
                        new BufferedReader(new FileReader( processIdPath ) );
                String processIdStr;
                try {
                    processIdStr = input.readLine();
                } finally {
                    input.close();
                }

                StringBuilder script = new StringBuilder();

                // Builds e.g. "while ps -p 1234 > /dev/null;do sleep 2; done; <ifconfig> eth0:1
                // down". The loop runs until ps -p reports that no such process exists.
                script.append( "while ps -p " )
                        .append( processIdStr )
                        .append( " > /dev/null;")
                        .append( "do sleep " ).append(sleepSeconds).append( "; " )
                        .append( "done; " )
                        .append( dropAliasCmd );

                // Execute specified post-failure script if configured.
                String postScript= Preferences.getPreferences().getPref(
                PreferencesConstants.KEY_FailoverPostScript );

                // The post-failure script is placed on the next line, so it runs only after the
                // alias is dropped.
                if ( postScript.length() > 0 ){
                    script.append("\n").append(postScript);
                }

                final String nargs[] = new String[] {
                    "/bin/sh", "-c", script.toString() };

                // Not waited on; the shell keeps polling after this method returns.
                Runtime.getRuntime().exec( nargs );
            }
            catch ( Exception ex) {
                ex.printStackTrace();
            }
    }
}
