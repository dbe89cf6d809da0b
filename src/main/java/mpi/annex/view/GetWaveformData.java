/*
 * Serves minimum and maximum waveform values so audio can be drawn at a given zoom. It finds the
 * SessionData that GetXML stored under the request key in the HTTP session and opens that
 * session's audio file with FlexSignalData. For each requested pixel range it reads the samples
 * and reduces them to one minimum and one maximum per pixel and channel. The tab-separated result,
 * headed by sender, channel count and msPerPixel, is written to samples.txt and returned as plain
 * text, and GET requests take the same path as POST.
 */
package mpi.annex.view;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class GetWaveformData extends HttpServlet {

    private String webDir;
    private SessionData sd = null;

    private static Logger logger = Logger.getLogger("ANNEX.GetWaveformData");

    // Initialize the servlet.
    @Override
	public void init() {
		webDir = getServletContext().getRealPath("/") + "/";
	}

	// Respond to the user's request.
    @Override
	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws IOException, ServletException {
			logger.info("GetWaveformData starting.");
			logger.info("REQ: " + req.getQueryString());

			HttpSession hs = req.getSession(true);
			String key = req.getParameter("key");
			logger.info("key = " + key);
			// get the right sessiondata reference.
			HashMap sessions = (HashMap)hs.getAttribute("sessions");
			if (sessions == null) {
				sessions = new HashMap();
				logger.info("sessions: null");
			} else {
				logger.info("sessions: many");
			}
			SessionData sd = (SessionData)sessions.get(key);
			logger.info("sd: " + sd);
			if (sd == null) {
				// no transcription was opened (GetXML) under this key in this session
				res.sendError(HttpServletResponse.SC_NOT_FOUND, "No session data for this key");
				return;
			}
			String nodeid = req.getParameter("nodeid");
			// Restores '#' from its URL-encoded form; nodeid is only logged after this.
			nodeid = nodeid.replace("%23", "#");
            logger.info("nodeid = " + nodeid);

			String sender = req.getParameter("sender");
			String mspp = req.getParameter("msPerPixel");
			int msPerPixel = Integer.parseInt(mspp);
			// Rejecting zero here also keeps the division by msPerPixel below from failing.
			if (msPerPixel <= 0) {
				throw new ServletException("Invalid msPerPixel: " + msPerPixel);
			}
			String borderPositions = req.getParameter("borderPositions");

            long begin = System.currentTimeMillis();

            String audioName = sd.getAudioFile();
            ArrayList media = new ArrayList();
            media.add(audioName);
            FlexSignalData sr = new FlexSignalData();
            // The boolean result is not checked; when the sampler cannot be opened the duration
            // stays 0, so maxPixel is 0 and every range is skipped.
            sr.setMedia(media);
            int nrOfChannels = sr.getNrOfChannels();
            // number of whole pixels covered by the audio file
            long maxPixel = (long) (sr.getDuration() / msPerPixel);
            // Ranges are joined by '%%', each given as inclusive 'left:right' pixel indices;
            // '0:99%%200:249' becomes [0,100) and [200,250) after the +1 below.
            String[] borders = borderPositions.split("%%", 0);
            logger.info("ranges length: " + borders.length);
            String samples =  "" + sender + ":" + nrOfChannels + ":" + msPerPixel + "\n";
            samples +=  "\tlmin:\tlmax:\trmin:\trmax:\n";
            for (int i = 0; i < borders.length; i++){
                String[] item = borders[i].split(":");
                int borderSx = Integer.parseInt(item[0]);
                int borderDx = Integer.parseInt(item[1])+1;
                logger.info("positions:" + borderSx + ":" + borderDx);
                // The right edge is clipped to the last whole pixel of the audio, and a range is
                // dropped if its left edge is negative or it is empty after clipping.
                borderDx = (int) Math.min(borderDx, maxPixel);
                if (borderSx >= 0 && borderSx < borderDx){
                    logger.info("positions:" + borderSx + ":" + borderDx);
                    // Pixels become milliseconds: at 10 ms per pixel, 200 to 250 gives 2000 to
                    // 2500 ms, which at 44100 Hz is 22050 samples over 50 pixels, or 441 samples
                    // per pixel.
                    int timeSx = borderSx*msPerPixel;
                    int timeDx = borderDx*msPerPixel;
                    logger.info("times:" + timeSx + ":" + timeDx);
                    int length = borderDx - borderSx;
                    logger.info("width:" + length);

                    int sCount = sr.getSamplesNumber(timeSx, timeDx);
                    // Integer division already floors, so leftover samples at the end of a range
                    // fall into no pixel.
                    int samplesPerPixel = (int)Math.floor(sCount/length);
                    int[] samples1 = new int[sCount];
                    sr.getSamples(timeSx, timeDx, 1, samples1);
                    // Stays all zeros for mono files and is read only when there are two channels.
                    int[] samples2 = new int[sCount];
                    if (nrOfChannels == 2){
				        sr.getSamples(timeSx, timeDx, 2, samples2);
				    }
				    // minimum and maximum sample value per pixel
                    for (int pos = 0; pos < length; pos++){
						// Starting at 0 means each pixel's band always includes zero, so
						// all-positive samples still report a minimum of 0.
						int min1 = 0;
						int max1 = 0;
						int min2 = 0;
						int max2 = 0;
                        for (int j = pos*samplesPerPixel; j <= (pos + 1)*samplesPerPixel - 1; j++) {
                            min1 = Math.min(min1, samples1[j]);
                            max1 = Math.max(max1, samples1[j]);
                            if (nrOfChannels == 2){
                                min2 = Math.min(min2, samples2[j]);
                                max2 = Math.max(max2, samples2[j]);
                            }
                        }
                        String line = "";
                        if (nrOfChannels == 1){
                            // Both values are negated and the first column is the absolute pixel,
                            // so a min of -300 and a max of 500 at pixel 200 print 200, 300 and
                            // -500 separated by tabs.
                            line = (pos + borderSx) + "\t" + (-min1) + "\t" + (-max1) + "\n";
                        } else {
                            line = (pos + borderSx) + "\t" + (-min1) + "\t" + (-max1) + "\t" + (-min2) + "\t" + (-max2) + "\n";
                        }
                        samples +=  line;
                    }
				}
            }
            FileWriter fw;
            try {
                // The relative name resolves against the server process's working directory; write
                // failures are ignored and the response is still sent.
                fw = new FileWriter("samples.txt");
                fw.write(samples);
                fw.close();
            } catch (IOException e) {
            }
            long end = System.currentTimeMillis();
            logger.info("time: " + (end - begin));
            ServletOutputStream sos = res.getOutputStream();
            res.setContentType("text/plain; charset=UTF-8");
            sos.print(samples);
        }

    // Respond to the user's request.
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws IOException, ServletException {
		doPost(req, res);
	}
}
