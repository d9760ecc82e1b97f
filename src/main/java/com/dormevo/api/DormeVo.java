/*
 * Exposes a static facade that pricing events flow through into a per-user PricingSession.
 * initialize builds one DormeVo singleton, which holds the shared single-thread executor, pricing
 * config, billing connector and message factory. notifyStartSession then builds a session wired to
 * that user's persisted outgoing queues and stores it in currentSession. Each notify call checks
 * that both exist and forwards to the session; otherwise it logs and drops the call. Every public
 * entry point synchronizes on the class, so a session swap never interleaves with a forwarded
 * call. While a payment wall is displayed, starting or stopping sessions is blocked.
 */
package com.dormevo.api;

import android.content.Context;
import android.support.v4.util.AtomicFile;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dormevo.api.constants.AttributionProvider;
import com.dormevo.api.constants.BalanceDecreaseReason;
import com.dormevo.api.constants.BalanceIncreaseReason;
import com.dormevo.api.paymentwall.PaymentWallContainer;
import com.dormevo.internal.ApplicationMessageQueue;
import com.dormevo.internal.BillingConnector;
import com.dormevo.internal.GoogleProductService;
import com.dormevo.internal.GsonMapper;
import com.dormevo.internal.LogWrapper;
import com.dormevo.internal.LoggerMessageStation;
import com.dormevo.internal.MessageBatcher;
import com.dormevo.internal.MessageStation;
import com.dormevo.internal.PricingSession;
import com.dormevo.internal.SRMessageConverter;
import com.dormevo.internal.SessionStartTask;
import com.dormevo.internal.StaticConfig;
import com.dormevo.internal.config.Configuration;
import com.dormevo.internal.config.PricingConfigV3;
import com.dormevo.internal.paymentwall.PaymentWallAdProviderImpl;
import com.dormevo.internal.paymentwall.PaymentWallPackageFile;
import com.dormevo.internal.paymentwall.PaymentWallPackageValidator;
import com.dormevo.internal.protocol.MessageFactory;
import com.dormevo.internal.scraper.BillingCountryPriceScraper;
import com.dormevo.internal.scraper.InfoUtils;
import com.dormevo.internal.scraper.ScraperDispatcher;
import com.dormevo.internal.scraper.ScraperFactory;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DormeVo API communicating with the backend to receive configuration and notify events
 */
public class DormeVo {
    /**
     * Each user gets their own persisted queue file named from this prefix plus the user id, e.g.
     * "com.dormevo.queue.u1".
     */
    private static final String QUEUE_NAME = "com.dormevo.queue"; 
    
    /**
     * Tag added when a user enables Facebook and removed when it is disabled
     */
    private static final String FB_ENABLE_TAG = "FB_ENABLED";

    /**
     * Type of marketplace
     */
    private static final String MARKET_KIND = "GOOGLE_PLAY";
    /**
     * The system property "dormevo.backend" points the SDK at another backend, such as one on this
     * machine for runs and tests.
     */
    private static final String BACKEND_ENDPOINT = System.getProperty("dormevo.backend", "https://backend.pricing.example");
    /**
     * Passed with MARKET_KIND to ScraperFactory when each session's scraper dispatcher is built.
     */
    private static final String DEVICE_WALLET = "GOOGLE_PLAY";
    /**
     * Prefix of the per-user file backing the non-urgent MessageBatcher, e.g.
     * "com.dormevo.nonurgent_batch.u1" for user "u1".
     */
    private static final String NONURGENT_BATCH = "com.dormevo.nonurgent_batch";
    /**
     * Replaced each time a DormeVo is constructed; sessions read installationId from it, and it is
     * handed to LogWrapper and every MessageBatcher.
     */
    protected static Configuration configuration;
    /**
     * Fallback when a session's builder gives no locale; taken from initialize's locale or, if
     * that is null, the device configuration.
     */
    protected static Locale uiLocale;
	/**
	 * Last-resort payment-wall locale string ("en_US") when neither the session nor the global
	 * locale is set.
	 */
	private static final String SR_LOCALE = Locale.US.toString();
	/**
	 * Static, so it survives session changes; while true, notifyStopSession refuses to run, so the
	 * session that set it stays active until notifyPaymentWallClosed clears it.
	 */
	private static boolean blockSessionHandling = false;									//when the purchases flow is open block session handling
    private final Context context;
	/**
	 * One core thread, so submitted tasks run one at a time in submission order; the executor is
	 * shared by message stations, scraper dispatchers and sessions.
	 */
	protected final ScheduledThreadPoolExecutor internalSRThread;
	/**
	 * Loaded once from the default JSON stream for the UI locale, then shared by every session's
	 * ad provider and by the price scraper.
	 */
	private final PricingConfigV3 config;

    private final MessageFactory messageFactory;
    private final BillingConnector billingConnector;
    /**
     * Together with lastApplicationQueue and lastMessageBatcher, caches the open queues of the
     * most recent user so a repeat session for that user reuses them.
     */
    private String lastUserId;
    private ApplicationMessageQueue<JsonObject> lastApplicationQueue;
    private final String programId;
	private MessageBatcher lastMessageBatcher;
	private BillingCountryPriceScraper billingCountryPriceScraper;
	protected static final ThreadGroup INTERNAL_THREAD_GROUP = new ThreadGroup("outgoing");
	/**
	 * Set once by initialize and never cleared here, so later initialize calls are no-ops.
	 */
	static DormeVo singleton;
	/**
	 * Null whenever no session is active; the gate checked by every notify method.
	 */
	static PricingSession currentSession;

    /**
     * A second call is ignored even with a different programId, stream or locale.
     */
    public static synchronized void initialize(Context context, String programId, InputStream defaultJsonStream, Locale locale) {
    	if (singleton == null) {
    		DormeVo.singleton = startService(context, programId, defaultJsonStream, locale);			
		}
    }
    
    /**
     * The parameter configuration shadows the static Configuration field, so the null check below
     * replaces only a missing builder with an empty one.
     */
    public static synchronized void notifyStartSession(String userId, SessionConfigurationBuilder configuration) {
    	if (DormeVo.singleton == null) {	
    		LogWrapper.error("Pricing Services as not been started yet please call initialize first.");
    		return;
    	}
    	if (blockSessionHandling) {
    		LogWrapper.info("Purchase flow is currently open, preventing creation of a new session");
    		return;
    	}
    	// The call re-enters the same class monitor, which is allowed; the old session is stopped
    	// before the new one is built, so its stop event goes to its own queues.
    	if (currentSession != null) {	//reinitialized with an already active session
    		LogWrapper.info("Starting a session with an already active session, terminating the old session");
    		notifyStopSession();
    	}
    	if (configuration == null) {
    		configuration = new SessionConfigurationBuilder();
    	}
    	// A null or blank userId is replaced with the device user inside startSessionInternal.
    	currentSession = singleton.startSessionInternal(userId, configuration);
	}
    
    private static boolean verifySessionIsActive() {
    	return (DormeVo.singleton != null && DormeVo.currentSession != null);
	}
    
    /**
     * Stopping also drops every task still waiting on the internal executor, so queued work from
     * the old session does not run after it. The drop comes first, so the stop event that the
     * session then queues is not dropped with it.
     */
    public static synchronized void notifyStopSession() {
    	if (!verifySessionIsActive()) {
    		LogWrapper.error("Attempting to stop a session with no active session, please start the session first");
    		return;
    	}
    	if (blockSessionHandling) {
    		LogWrapper.info("Purchase flow is currently open, preventing stopping the session");
    		return;
    	}
    	//drop any tasks still pending on the internal thread
    	if (DormeVo.singleton.internalSRThread != null) {
			// Removal uses each queued task's identity, so only tasks that have not started yet
			// are dropped; a task already running finishes.
			for (Runnable r : DormeVo.singleton.internalSRThread.getQueue()) {
				DormeVo.singleton.internalSRThread.remove(r);
			}
		}
    	currentSession.stopSession();
    	currentSession = null;
	}
    
    private static boolean verifySessionIsActiveWithGenericMessage() {
    	boolean isActiveFlag = verifySessionIsActive();
    	if (!isActiveFlag) {
    		LogWrapper.error("Attempting to notify of an event with no active session");
    	}
    	return isActiveFlag;
	}

    /**
     * Like every notify method below, an event sent with no active session is only logged, not
     * kept for a later session.
     */
    public static synchronized void notifyXPChanged(long newXPValue) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.notifyXPChanged(newXPValue);
    	}
    }

    public static synchronized void notifyLevelChanged(long newLevelChanged) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.notifyLevelChanged(newLevelChanged);
    	}
    }
    
    public static synchronized void notifyHealthChanged(long newHealthValue) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.notifyHealthChanged(newHealthValue);
    	}
    }

    public static synchronized void notifyBalance(String referenceCode, long newBalance) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.notifyBalance(referenceCode, newBalance);
    	}
    }
   
	public static synchronized void notifyBalanceIncrease(String referenceCode, long increaseAmount,
    		long newBalance, BalanceIncreaseReason balanceIncreaseReason) {
		if(verifySessionIsActiveWithGenericMessage()) {
			currentSession.notifyBalanceIncrease(referenceCode, increaseAmount, newBalance,
					balanceIncreaseReason);
		}
	}

    public static synchronized void notifyBalanceIncreaseAfterPurchase(String referenceCode, long increaseAmount,
    		long newBalance, String orderId) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.notifyBalanceIncreaseAfterPurchase(referenceCode, increaseAmount, newBalance, orderId);
    	}
    }

    public static synchronized void notifyBalanceDecrease(String referenceCode, long decreaseAmount, 
    		long newBalance, String awardedItemName, BalanceDecreaseReason balanceDecreaseReason) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.notifyBalanceDecrease(referenceCode, decreaseAmount, newBalance, awardedItemName,
    				balanceDecreaseReason);
    	}
    }

    public static synchronized void notifyAdvertisingId(String advertisingId) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.notifyAdvertisingId(advertisingId);
    	}
    }

    public static synchronized void notifyAttributionData(AttributionProvider provider, Object data) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.notifyAttributionData(provider, data);
    	}
    }

    public static synchronized void notifyKeyValuePairWithMap(Map<String, String> pairs) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.notifyKeyValuePairWithMap(pairs);
    	}
    }

    public static synchronized void notifySetCounter(String counter, long newValue, String reason) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.notifySetCounter(counter, newValue, reason);
    	}
    }

    public static synchronized void notifyCounterChanged(String counter, long counterDelta, String reason) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.notifyCounterChanged(counter, counterDelta, reason);
    	}
    }

    public static synchronized void notifyFacebookEnabled(boolean isEnabled) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		// Enabling and disabling map to adding or removing the single FB_ENABLE_TAG user tag.
    		if (isEnabled) {
    			currentSession.notifyAddUserTag(FB_ENABLE_TAG);
    		} else {
    			currentSession.notifyRemoveUserTag(FB_ENABLE_TAG);
    		}
    	}
    }
    
    public static synchronized void notifyAddUserTag(String tag) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.notifyAddUserTag(tag);
    	}
    }
    
    public static synchronized void notifyRemoveUserTag(String tag) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.notifyRemoveUserTag(tag);
    	}
    }
    
    /**
     * Returns null when no session is active, so callers must check the result.
     */
    public static synchronized PaymentWallContainer getCurrentPaymentWalls() {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		return currentSession.getCurrentPaymentWalls();
    	} 
    	return null;
    }
    
    public static synchronized void setAdListener(PaymentWallAdListener listener) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.setAdListener(listener);
    	}
    }
    
    public static synchronized void removeAdListener() {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.removeAdListener();
    	}
    }
    
    public static synchronized void notifyPaymentWallDisplayed(String paymentWallId, String paymentWallContext) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		// Set before forwarding; until notifyPaymentWallClosed runs, notifyStartSession and
    		// notifyStopSession return without effect.
    		blockSessionHandling = true;
    		currentSession.notifyPaymentWallDisplayed(paymentWallId, paymentWallContext);
    	}
    }

    public static synchronized void notifyPurchaseStarted(String paymentWallId, int displayPosition) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.notifyPurchaseStarted(paymentWallId, displayPosition);
    	}
    }
    public static synchronized void notifyPurchaseSucceded(String sku, String paymentWallId, 
    		int displayPosition, String googlePurchaseData, String signature) {
    	if(verifySessionIsActiveWithGenericMessage()) {
    		currentSession.notifyPurchaseSucceded(paymentWallId, displayPosition, googlePurchaseData, signature);
    	}
    }
    
    public static synchronized void notifyPaymentWallClosed() {
    	if (verifySessionIsActiveWithGenericMessage()) {
    		// Cleared only when a session is active, which the block guarantees since stopping was
    		// refused while it was set.
    		blockSessionHandling = false;
    		currentSession.notifyPaymentWallClosed();
    	}
	}
    
    //refreshes the payment walls from the server without restarting the session
    public static synchronized void refreshPaymentWallFromServer() {
    	if (verifySessionIsActiveWithGenericMessage()) {
    		currentSession.refreshPaymentWallFromServer();
    	}
	}

    public static synchronized Map<String, String> retrieveUserAttributesMap() {
        Map<String, String> map;

        if(verifySessionIsActiveWithGenericMessage()) {
            // A copy, so callers cannot change the session's map; with no session the result is an
            // empty map, never null.
            map = new HashMap<String,String>(currentSession.userAttributesMap);
        } else {
            map = new HashMap<String,String>();
        }

        return map;
    }
    
    /**
     * Splits the locale string at its last '-', '_', whitespace or '|' (the first group is greedy)
     * and upper-cases the country, e.g. "en_us" becomes language "en", country "US". Strings with
     * no separator, such as "en", are left unchanged.
     */
    private static DormeVo startService(Context context, String programId, InputStream defaultJsonStream, Locale locale) {
		if (locale != null) {
			String localeString = locale.toString();
			String regex = "(.*)[-_\\s\\|](.*)";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(localeString);
			
			if(matcher.find()) {
				locale = new Locale(matcher.group(1), matcher.group(2).toUpperCase(Locale.ENGLISH));
			}
		}
		return new DormeVo(context, programId, defaultJsonStream, locale);
	}

    /**
     * context must be non-null even when a locale is given, because the global configuration file
     * lives in its files directory.
     */
    private DormeVo(Context context, String programId, InputStream defaultJsonStream, Locale localeObject) {
    	if (programId == null) {
			throw new IllegalArgumentException("ProgramId must not be null");
		}
    	
		this.programId = programId;
        this.context = context;
        
        // Worker threads join INTERNAL_THREAD_GROUP; with one core thread, tasks from every
        // session run in submission order.
        internalSRThread = new ScheduledThreadPoolExecutor(1, new ThreadFactory(){
        	@Override
        	public Thread newThread(Runnable r) {
        		return new Thread(INTERNAL_THREAD_GROUP, r);
        	}});
        
        uiLocale = localeObject != null ? localeObject : context.getResources().getConfiguration().locale;
        // Overwrites the static configuration; it must exist before LogWrapper.init below and
        // before any session reads installationId.
        configuration = createGlobalConfiguration(context);
        
        /*
         * Service object graph construction
         */
        config = StaticConfig.retrievePricingConfig(defaultJsonStream, uiLocale);
        billingConnector = new BillingConnector(context);
        this.billingCountryPriceScraper = new BillingCountryPriceScraper(config, context, billingConnector);
        messageFactory = new MessageFactory();
        LoggerMessageStation loggingStation = new LoggerMessageStation(BACKEND_ENDPOINT, programId);
        // Logging goes to the backend through its own station; the debug line below comes after
        // init so it reaches it.
        LogWrapper.init(configuration, loggingStation);
        LogWrapper.debug("Initializing Pricing Services");
    }

    private Configuration createGlobalConfiguration(Context context) {
		// AtomicFile keeps the global configuration file readable even if a write is interrupted.
		AtomicFile configFile = new AtomicFile(new File(context.getFilesDir(), "srglobalconfig.dat"));
        return new Configuration(configFile, new JsonParser(), new Gson());
	}

	/**
	 * Queues and the batcher are rebuilt only when the user id changes. A new session for the same
	 * user reuses the open queue objects instead of reopening the files. userId must be non-null.
	 * The previous user's files are closed on the internal thread, after the tasks already queued
	 * there, such as the old session's stop event.
	 */
	private MessageStation initMessageStation(Context currentContext, String userId) {
		// On the first session lastUserId is null, so equals is false and the queues are built.
		if (!userId.equals(lastUserId)) {
			lastUserId = userId;
			if (lastApplicationQueue != null) {
				// Copied into finals because the fields are reassigned below before the close task
				// runs on the executor.
				final ApplicationMessageQueue<JsonObject> previousQueue = lastApplicationQueue;
				final MessageBatcher previousBatcher = lastMessageBatcher;
				internalSRThread.execute(new Runnable() {
					@Override
					public void run() {
						previousQueue.close();
						previousBatcher.close();
					}
				});
			}

			final String queueName = QUEUE_NAME + "." + userId;
			final String nonurgentQueueName = NONURGENT_BATCH + "." + userId;
			final ObjectQueue<JsonObject> backingOutgoingQueue = createBackingOutgoingQueue(currentContext, queueName);
			lastApplicationQueue = new ApplicationMessageQueue<JsonObject>(
					backingOutgoingQueue);
			
			final ObjectQueue<JsonObject> nonUrgentOutgoingQueue = createBackingOutgoingQueue(currentContext, nonurgentQueueName);
			// The non-urgent queue gets its own file and is wrapped in a batcher driven by the
			// global configuration.
			lastMessageBatcher = new MessageBatcher(new ApplicationMessageQueue<JsonObject>(nonUrgentOutgoingQueue), configuration);
		}
		LogWrapper.debug("Using server URL="+BACKEND_ENDPOINT);
		// A new MessageStation is built for every session, but a same-user session shares the
		// cached queues and batcher.
		return new MessageStation(programId, lastApplicationQueue, lastMessageBatcher, BACKEND_ENDPOINT, currentContext, internalSRThread);
	}
    
    /**
     * Falls back in steps: open the file queue; on IOException delete the file and retry; on any
     * other failure, or a failed retry, use an in-memory queue whose messages are lost when the
     * process ends.
     */
    private ObjectQueue<JsonObject> createBackingOutgoingQueue(Context currentContext, String queueName) {
        ObjectQueue<JsonObject> backingOutgoingQueue = null;

        File queueFile = new File(currentContext.getFilesDir(), queueName);
        try {
            FileObjectQueue.Converter<JsonObject> converter = new SRMessageConverter();
            backingOutgoingQueue = new FileObjectQueue<JsonObject>(queueFile, converter);
		} catch (IOException e) {
			LogWrapper.warn("Unable to create the message queue attempting to recreate the file", e);
			backingOutgoingQueue = retryCreateBackingOutgoingQueue(queueFile);
		} catch (Exception e) {
		    LogWrapper.warn("Unable to create message queue file: " + queueName);
            backingOutgoingQueue = new InMemoryObjectQueue<JsonObject>();
		}
        
        return backingOutgoingQueue;
    }
    
    private ObjectQueue<JsonObject> retryCreateBackingOutgoingQueue(File queueFile) {
    	ObjectQueue<JsonObject> backingOutgoingQueue;
    	try {
			//attempt to delete the file
    		if (queueFile.exists()) {
    			// The delete result is not checked; if the file remains and still cannot be
    			// opened, the retry throws and the in-memory queue is used.
    			queueFile.delete();
			}
			FileObjectQueue.Converter<JsonObject> converter = new SRMessageConverter();
			backingOutgoingQueue = new FileObjectQueue<JsonObject>(queueFile, converter);
		} catch (Exception e) {
			LogWrapper.error("Unable to recreate the the message log queue", e);
			backingOutgoingQueue = new InMemoryObjectQueue<JsonObject>();
		}
    	return backingOutgoingQueue;
	}

	/**
	 * Package-private; callers outside notifyStartSession must pass a non-null builder, since it
	 * is read without a check.
	 */
	PricingSession startSessionInternal(String userId, SessionConfigurationBuilder configuration) {
		if (userId == null) {
			// Sessions with no user id, or one of only spaces, share the "sr_device_user" queues
			// and wall file.
			userId = "sr_device_user";
		} else {
			userId = userId.trim();
			if (userId.equals("")) {
				LogWrapper.warn("UserId only contains white spaces, defaulting to device user");
				userId = "sr_device_user";
			}
		}
    	// A fresh random id per session, even when the same user starts again.
    	String sessionId = UUID.randomUUID().toString();										//create a uniqueID for the session
    	Locale paymentWallLocale = configuration.getUiLocale();
    	// The builder's locale wins; e.g. a builder locale of fr_FR overrides a global en_US.
    	paymentWallLocale = paymentWallLocale != null ? paymentWallLocale : uiLocale; 			//use the custom provided locale instead of defaulting to the default one
    	GoogleProductService googleProductService = new GoogleProductService(billingConnector, context);
    	// Each user has a wall file in the app files directory, e.g. ".u1_wall.dat" for user "u1".
    	PaymentWallPackageFile rmtWallFile = new PaymentWallPackageFile(userId, new AtomicFile(new File(context.getFilesDir(), "." + userId + "_wall.dat")), GsonMapper.getInstance(), new JsonParser());
		PaymentWallAdProviderImpl adProvider = new PaymentWallAdProviderImpl(userId, config, rmtWallFile, new PaymentWallPackageValidator(), paymentWallLocale != null ? paymentWallLocale.toString() : SR_LOCALE);
		// Must follow the userId normalization, since the queue file names are built from it.
		MessageStation messageStation = initMessageStation(context, userId);
		ScraperDispatcher scraperDispatcher = ScraperFactory.createScraperDispatcher(new InfoUtils(context), MARKET_KIND, DEVICE_WALLET, context, billingCountryPriceScraper, internalSRThread);
		PricingSession session = new PricingSession(userId, DormeVo.configuration.installationId, programId, sessionId, 
				messageStation, messageFactory, scraperDispatcher, adProvider, GsonMapper.getInstance(), 
				googleProductService, DormeVo.configuration, internalSRThread);
		//start the session on its internal thread with the session configuration
		session.interalThread.schedule(new SessionStartTask(session, session, configuration), 0L, TimeUnit.MILLISECONDS);
		return session;
	}
}
