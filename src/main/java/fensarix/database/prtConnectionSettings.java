package fensarix.database;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**<p>Bevat 1 locatie voor mogelijk aanwezige connectie-informatie</p>*/
public final class prtConnectionSettings {
    /**
     * Pooling is on by default, which only the package-private no-argument constructor keeps.
     */
    protected boolean m_isPooling=true;
    protected String m_strDBDriver="";
    protected String m_strDBURL="";
    protected String m_strUsername="";
    protected String m_factoryClass="";
    protected String m_strPassword="";
    protected boolean m_bShowDebugInfo=false;
    protected int m_poolSize=0;
    protected int m_loadLimit=0;
    prtConnectionSettings() {}

    /**<p style="text-decoration:underline;font-weight:bold">Description:</p>
     * Construeert een object dat connectie-informatie bevat.<br><br>*/
    public prtConnectionSettings (String strDriver,      String strURL, 
    String                       strUserName, String strPassword, 
    boolean                      bDebugging,    boolean     isPooling,
    String                       factory)
    {
        m_strDBDriver=strDriver; m_strDBURL=strURL; m_isPooling = isPooling;
        m_strUsername=strUserName; m_strPassword=strPassword; m_bShowDebugInfo = bDebugging;
        m_factoryClass = factory;
    }
    
    /** Pooling constructor
     */
    public prtConnectionSettings (String strDriver,      String strURL, 
    String                       strUserName, String strPassword, 
    boolean                      bDebugging,    boolean     isPooling,
    int					poolSize, int loadLimit, JDBCConnectionFactory factory ) {
    	// Pool size and load limit are stored as given, with no range check; the other
    	// constructors leave them at 0 or read them from the profile.
    	m_poolSize=poolSize; m_loadLimit=loadLimit; m_strDBDriver=strDriver; m_strDBURL=strURL; 
        m_strUsername=strUserName; m_strPassword=strPassword; m_bShowDebugInfo = bDebugging;
        m_isPooling = isPooling;
    	// if no factory is supplied we use the default JDBCfactory
		if( factory != null )
			m_factoryClass = factory.getClass().getName();
    	else
    		m_factoryClass = JDBCConnectionFactoryImpl.class.getName();
    }

    
    
    /**
     * reads the connection information for the given profile from the xml settings document
     */
    public prtConnectionSettings (String profileName) {
    	Document doc = null;
    	try{ doc =XMLUtilities.parseXMLDocument(); }
    	catch(Exception ex) { throw new RuntimeException("Could not load settings for profile:"+profileName+" "+ex); }
    	
    	// The profile is searched below the document's first child, and getElementsByTagName
    	// matches at any depth there, so only the first matching element is used.
    	Element preRoot = (Element)doc.getFirstChild();
    	NodeList nodes = preRoot.getElementsByTagName(profileName);
    	Element root = (Element)nodes.item(0);
    	
    	// A missing profile element fails here rather than leaving the settings at their defaults.
    	if(root==null) {throw new IllegalArgumentException("Profile : "+profileName+" not found.");}
    	m_strDBDriver = XMLUtilities.lookupElementText("driver",root);
    	m_strDBURL = XMLUtilities.lookupElementText("url",root);
    	m_strUsername = XMLUtilities.lookupElementText("username",root);
    	m_strPassword = XMLUtilities.lookupElementText("password",root);
    	m_bShowDebugInfo = XMLUtilities.getBooleanElement("showDebugInfo",root);
    	
    	// read in the pool specific information if there is some
    	m_poolSize = XMLUtilities.getIntegerElement("poolSize", root);
    	m_loadLimit = XMLUtilities.getIntegerElement("loadLimit", root);
    	// The factory is kept as the class name read from the profile, as the pooling constructor
    	// stores the given factory's class name.
    	m_factoryClass = XMLUtilities.lookupElementText("connectionFactory",root);
    	// usePooling must be present in the profile; the result is true only when its text equals
    	// "true" ignoring case, so "yes" or "1" turn pooling off.
    	m_isPooling = XMLUtilities.lookupElementText("usePooling", root).toLowerCase().equals("true") ;
    }

    /**
     * Null fields are returned as empty strings by this and the other text getters, so callers
     * never see null.
     */
    public String getFactoryClass() { return m_factoryClass == null?"":m_factoryClass; }

    boolean isPooling() { return m_isPooling; }

   /**<p style="text-decoration:underline;font-weight:bold">Description:</p>
    * Geeft de naam voor de JDBC-driver terug.<br><br>*/
   public String getDBDriver() {return m_strDBDriver==null?"":m_strDBDriver;}

    /** @return the URL to connect to the database.
     */
    public String getDBURL() {return m_strDBURL==null?"":m_strDBURL;}

    /** @return the username.
     */
    public String getUsername() {return m_strUsername==null?"":m_strUsername;}

    void setDebugging(boolean value) {m_bShowDebugInfo = value;}

    public int getLoadLimit(){ return m_loadLimit; }

    /** @return the size of the connection pool.
     */
    public int getPoolSize() { return m_poolSize; }

    /** @return the password.
     */
    public String getPassword() {return m_strPassword==null?"":m_strPassword;}

    /** Geeft aan of de DB debug-informatie mag opscrhijven of niet.
     */
    boolean isDebugging() {return m_bShowDebugInfo;}

}
