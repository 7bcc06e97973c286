/*
 * Runs a background thread that fills in image volume metadata for output image requests and sends
 * the results back through the execution manager. Callers queue requests with addImageRequest, and
 * run takes them off the shared list one at a time, oldest first. For each request,
 * handleOutputImage looks up each module instance's output URLs and keeps the volume files. It
 * reads the first readable volume's slice info file for the dimensions and base path. It then
 * always broadcasts a result message, even when nothing was found.
 */
package util;

import data.Filetype;
import data.ModuleInstanceVolume;
import data.URL;

import entity.EntityRequest;
import entity.dao.InstanceDAO;
import entity.dao.NodeDAO;
import entity.dao.SessionDAO;

import execution.ExecutionManager;
import execution.message.OutputImageMessage;
import execution.message.OutputImageResultMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.LinkedList;
import java.util.List;

public class ImageMetadataHandler extends Thread
{
    /**
     * Shared between callers and the worker thread; every access holds its monitor, which is also
     * used for wait and notify.
     */
    private final List<OutputImageMessage> requests = new LinkedList<OutputImageMessage>();
    private ExecutionManager exeMgr;

    public ImageMetadataHandler(ExecutionManager em)
    {
        exeMgr = em;
    }

    public void addImageRequest(OutputImageMessage oim)
    {
        synchronized (requests)
        {
            requests.add(oim);
            // Wakes the worker if it is blocked in wait because the list was empty.
            requests.notify();
        }
    }

    @Override
    public void run()
    {
        // Any exception, including an interrupt during wait, is dropped and the loop goes on, so
        // the thread never stops on its own.
        while (true)
            try
            {
                synchronized (requests)
                {
                    while (requests.isEmpty())
                        requests.wait();
                    OutputImageMessage oim = requests.remove(0);
                    // Runs while the list's lock is still held, so addImageRequest callers block
                    // until this request has been fully handled.
                    handleOutputImage(oim);
                }
            }
            catch (Exception e)
            {

            }
    }

    private void handleOutputImage(OutputImageMessage oim)
    {
        List<ModuleInstanceVolume> rvlist = new LinkedList<ModuleInstanceVolume>();
        try
        {
            // If the session is unknown, nothing is read and an empty result list is broadcast.
            if (SessionDAO.exists(oim.getSessionID()))
            {
                for (ModuleInstanceVolume miv : oim.getModuleInstances())
                {
                    EntityRequest eReq = new EntityRequest(oim.getSessionID(), miv.getModuleId());
                    byte type = NodeDAO.getType(eReq);

                    // Only module nodes are handled
                    if (type != 2)
                        continue;

                    eReq.nodeType = type;
                    eReq.instance = miv.getInstance();
                    List<URL> urls = InstanceDAO.getOutputURLs(eReq);
                    if (urls.isEmpty())
                        continue;

                    List<URL> dataurls = new LinkedList<URL>();
                    for (URL u : urls)
                        if (Filetype.isVolume(u.getFile()))
                            dataurls.add(u);
                    if (dataurls.isEmpty())
                        continue;

                    for (URL url : dataurls)
                    {
                        // Only the first line of the file is read; for example "256 256 128" sets
                        // dimx=256, dimy=256, dimz=128.
                        File f = new File(url.getPath() + "-slices/info.txt");
                        if (!f.canRead())
                            continue;

                        BufferedReader br = new BufferedReader(new FileReader(f));
                        try
                        {
                            String line;
                            if ((line = br.readLine()) != null)
                            {
                                String[] dims = (line.split("\\s+"));
                                miv.dimx = Integer.parseInt(dims[0]);
                                miv.dimy = Integer.parseInt(dims[1]);
                                miv.dimz = Integer.parseInt(dims[2]);
                                miv.basepath = url.getPath() + "-slices";
                            }
                        }
                        finally
                        {
                            br.close();
                        }
                        // The instance is added once, for the first volume whose info file is
                        // readable, and the break skips any other volumes.
                        rvlist.add(miv);
                        break;
                    }
                }

            }
        }
        catch (Exception e)
        {

        }
        // Reached even after a swallowed exception, so the requestor still gets a reply with the
        // instances gathered so far.
        OutputImageResultMessage result = new OutputImageResultMessage(getName(), oim.getRequestor(), oim.getSessionID(), rvlist);
        result.setWebClientID(oim.getWebClientID());
        exeMgr.smartBroadcast(result, oim.getFrom());
    }

}
