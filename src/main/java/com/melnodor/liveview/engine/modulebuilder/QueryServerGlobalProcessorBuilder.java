/*
 * Operator that turns each input tuple into a generated global-processor file on disk. typecheck
 * gives every output port the input schema unchanged, and processTuple emits nothing. For each
 * tuple, the work directory is fixed under cqsHome, then a GlobalProcessor built with this object
 * as its Resource is configured and built. Its directory is then created or emptied, and its text
 * is written there via saveToFile. Exceptions during this are printed and swallowed, so one bad
 * tuple does not stop the operator. init prepares a keyword mapper for ${...} placeholders, with
 * CQS_HOME taken from cqsHome at that moment.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.liveview.engine.globalProcessor.GlobalProcessor;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.slf4j.Logger;

public class QueryServerGlobalProcessorBuilder
	extends Operator
	implements Parameterizable, Resource {

	public static final long serialVersionUID = 1325610755707L;
	
	private Logger logger = null;
	private String cqsHome = null;

	private String workDir = null;

	
	private int inputPorts = 1;
    private int outputPorts = 1;
    private int nextOutputPort = 0;
    /**
     * Filled by typecheck with one schema per output port.
     */
    private Schema[] outputSchemas;

    private KeywordMapper mapper = null;
    /**
     * Lookup table read by the mapper's anonymous map; CQS_HOME is copied in init, so setCqsHome
     * after init does not change it.
     */
    private HashMap<String, String> map = null;
    
    public QueryServerGlobalProcessorBuilder() {
    	logger = this.getLogger();
    	this.setPortHints(inputPorts, outputPorts);
    	this.setDisplayName(this.getClass().getSimpleName());
    	this.setShortDisplayName(this.getClass().getSimpleName());
    	// Defaults to the current working directory until setCqsHome is called.
    	this.setCqsHome(".");
    }
    
    @Override
    public void typecheck() throws TypecheckException {
    	requireInputPortCount(inputPorts);

    	outputSchemas = new Schema[outputPorts];
        for (int i = 0; i < outputPorts; i++) {
        	// Every output port gets the schema of input port 0 unchanged.
        	outputSchemas[i] = setOutputSchema(i, getInputSchema(0));
        }
    }
    
    @Override
    public void processTuple(int inputPort, Tuple tuple)
    throws StreamBaseException {
    	
    	if (logger.isDebugEnabled()) {
    		logger.debug("operator processing a tuple at input port" + inputPort);
    	}
    	
    	try {
    		// buildWorkingFolder must run first because buildWrapper and saveToFile both build
    		// paths from workDir.
    		buildWorkingFolder();
			buildWrapper(tuple);
		} catch (Exception e) {
			// Failures are printed and not rethrown, so the operator keeps processing later
			// tuples.
			e.printStackTrace();
		}
    }
    
    public void buildWorkingFolder()
    throws NullValueException, TupleException{
    	
		// Recomputed per tuple from the current cqsHome, so a changed home takes effect on the
		// next tuple.
		workDir = cqsHome + "/TableInstances";
		
    }
    
    private void buildWrapper(Tuple tuple)
    throws IOException,
	   ResourceNotFoundException,
	   StreamBaseException {
		
    	GlobalProcessor gp = new GlobalProcessor(this);
		gp.setConfiguration(tuple);
		gp.build();
		
		// The per-processor directory is created if missing and then emptied. Entries that cannot
		// be removed are only logged, and the file is still written.
		File dest = new File(workDir + "/" + gp.getName());
		if (!dest.exists())
			dest.mkdirs();
		File[] files = dest.listFiles();
		for (int i = 0; i < files.length; i++){
			if (files[i].exists()){
				if (!deleteTree(files[i])) {
					if (logger.isWarnEnabled()) {
						logger.warn("Unable to remove : " + files[i]);
					}
				}
			}
		}
		
		saveToFile(gp.getName(), gp.filename(), gp.toString());
	}
    
    /**
     * Depth-first: children go before the directory itself. It returns false at the first failure,
     * which can leave part of the tree removed.
     */
    private boolean deleteTree(File dir){
		if (dir.isDirectory()){
			String[] files = dir.list();
			for (int i = 0; i < files.length; i++){
				if (!deleteTree(new File(dir, files[i])))
					return false;
			}
		}
		return dir.delete();
	}
    
    @Override
	 public void init() throws StreamBaseException {
	    super.init();
	    
	    map = new HashMap<String, String>();
	    map.put("CQS_HOME", cqsHome);
	    mapper = new KeywordMapper();
	    mapper.setMap(new IKeywordMap() {

			@Override
			public String mapping(String key) {
				return map.get(key);
			}	    	
	    });
	    mapper.setLeftTag("${");
	    mapper.setRightTag("}");
	  }
    
    
    @Override
    public void shutdown() {
    	
    }
    
   @Override
   public void saveToFile(String tablename,
						   String filename,
						   String filestring) throws IOException {
		// Writes to workDir/tablename/filename, replacing any existing file; the directory must
		// already exist, which buildWrapper ensures.
		FileWriter fw = new FileWriter(workDir + "/" + tablename + "/" + filename);
		fw.write(filestring);
		fw.flush();
		fw.close();
	}
   
   public boolean shouldEnableCqsHome() {
	   return true;
   }
   
   public void setCqsHome(String cqsHome) {
	   this.cqsHome = cqsHome;
   }
   
   public String getCqsHome() {
	   return cqsHome;
   }
   
}
