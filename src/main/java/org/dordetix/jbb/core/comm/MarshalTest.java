/*
 * Round-trips one instance of each request, message and response class through every applicable
 * transport and checks that the decoded object equals the original. Before any test, reflection
 * gathers every class implementing Request, Message or Response into the expected set, and infra
 * and reporter classes are marked as excluded from the four XML transport types. Each test method
 * builds an instance, often from fixtures rebuilt in setUp, and passes it to test. test records
 * the instance's runtime class and runs testWithTransport for each transport type not excluded for
 * it. After all tests, any expected class never passed to test fails the run, so a new Request,
 * Message or Response class also needs a test method here.
 */
package org.dordetix.jbb.core.comm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.core.ResetMode;
import org.dordetix.jbb.core.collections.HashMultiMap;
import org.dordetix.jbb.core.collections.MultiMap;
import org.dordetix.jbb.core.comm.message.CompositeMessage;
import org.dordetix.jbb.core.comm.requests.CompositeRequest;
import org.dordetix.jbb.core.comm.requests.LookupRequest;
import org.dordetix.jbb.core.comm.requests.RegisterRequest;
import org.dordetix.jbb.core.comm.response.CompositeResponse;
import org.dordetix.jbb.core.comm.response.LookupResponse;
import org.dordetix.jbb.core.comm.transport.Data;
import org.dordetix.jbb.core.comm.transport.Transport;
import org.dordetix.jbb.core.comm.transport.TransportFactory;
import org.dordetix.jbb.core.comm.transport.TransportType;
import org.dordetix.jbb.core.executor.AcceptedResponse;
import org.dordetix.jbb.core.generator.DeepEquals;
import org.dordetix.jbb.core.probe.ProfileMode;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.core.tx.response.FailedTransactionResponse;
import org.dordetix.jbb.core.tx.response.NullResponse;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.core.tx.response.RejectedResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.Category;
import org.dordetix.jbb.hq.entity.CustomerProfile;
import org.dordetix.jbb.hq.entity.HQBusinessReport;
import org.dordetix.jbb.hq.entity.Product;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.entity.ReceiptLine;
import org.dordetix.jbb.hq.entity.SMBusinessReport;
import org.dordetix.jbb.hq.tx.request.AdjustHeadQuarterInventoryMessage;
import org.dordetix.jbb.hq.tx.request.AdjustSupermarketInventoryMessage;
import org.dordetix.jbb.hq.tx.request.AssociativityOfCategoryRequest;
import org.dordetix.jbb.hq.tx.request.AssociativityOfProductRequest;
import org.dordetix.jbb.hq.tx.request.BusinessReportRequest;
import org.dordetix.jbb.hq.tx.request.CheckAndReserveCreditRequest;
import org.dordetix.jbb.hq.tx.request.CustomerBuyingBehaviorRequest;
import org.dordetix.jbb.hq.tx.request.CustomerProductReviewMessage;
import org.dordetix.jbb.hq.tx.request.CustomerRatingProductResolveRequest;
import org.dordetix.jbb.hq.tx.request.CustomerRefundMessage;
import org.dordetix.jbb.hq.tx.request.DrawCreditRequest;
import org.dordetix.jbb.hq.tx.request.FindCustomerZipRequest;
import org.dordetix.jbb.hq.tx.request.GetCustomerProfileRequest;
import org.dordetix.jbb.hq.tx.request.GetProductReviewScoreRequest;
import org.dordetix.jbb.hq.tx.request.GetSuggestedAdvertisementRequest;
import org.dordetix.jbb.hq.tx.request.InstallmentPurchasePaymentRequest;
import org.dordetix.jbb.hq.tx.request.InstallmentPurchaseReceiptMessage;
import org.dordetix.jbb.hq.tx.request.InstallmentPurchaseVoidMessage;
import org.dordetix.jbb.hq.tx.request.InstallmentPurchaseVoidRequest;
import org.dordetix.jbb.hq.tx.request.InventoryValueRequest;
import org.dordetix.jbb.hq.tx.request.OnlineOrderProcessRequest;
import org.dordetix.jbb.hq.tx.request.ProcessHQInvoicesRequest;
import org.dordetix.jbb.hq.tx.request.ProductResolveRequest;
import org.dordetix.jbb.hq.tx.request.PurchaseReceiptMessage;
import org.dordetix.jbb.hq.tx.request.RandomReceiptRequest;
import org.dordetix.jbb.hq.tx.request.ResolveCustomerRequest;
import org.dordetix.jbb.hq.tx.request.StoreOrderMessage;
import org.dordetix.jbb.hq.tx.request.SupplierReceiptMessage;
import org.dordetix.jbb.hq.tx.request.UpdateCustomerProfileRequest;
import org.dordetix.jbb.hq.tx.response.BusinessReportResponse;
import org.dordetix.jbb.hq.tx.response.CustomerProfileResponse;
import org.dordetix.jbb.hq.tx.response.CustomerRatingProductResolveResponse;
import org.dordetix.jbb.hq.tx.response.CustomerResolveResponse;
import org.dordetix.jbb.hq.tx.response.FindCustomerZipResponse;
import org.dordetix.jbb.hq.tx.response.InventoryValueResponse;
import org.dordetix.jbb.hq.tx.response.NoDataForDataMiningResponse;
import org.dordetix.jbb.hq.tx.response.ProductResolveResponse;
import org.dordetix.jbb.hq.tx.response.ProductReviewScoreResponse;
import org.dordetix.jbb.hq.tx.response.RandomReceiptResponse;
import org.dordetix.jbb.hq.tx.response.SuggestedAdvertisementResponse;
import org.dordetix.jbb.infra.AgentType;
import org.dordetix.jbb.infra.BackendPerformanceData;
import org.dordetix.jbb.infra.ProfileData;
import org.dordetix.jbb.infra.TransferLogsAgent;
import org.dordetix.jbb.infra.TxInjectorPerformanceData;
import org.dordetix.jbb.infra.heartbeat.HeartbeatMessage;
import org.dordetix.jbb.infra.request.AttachRequest;
import org.dordetix.jbb.infra.request.CurrentStateRequest;
import org.dordetix.jbb.infra.request.DefaultParametersRequest;
import org.dordetix.jbb.infra.request.ParametersSetRequest;
import org.dordetix.jbb.infra.request.PerformanceInfoRequest;
import org.dordetix.jbb.infra.request.PingRequest;
import org.dordetix.jbb.infra.request.ProfileModeRequest;
import org.dordetix.jbb.infra.request.ShutdownRequest;
import org.dordetix.jbb.infra.request.SnapshotCommitRequest;
import org.dordetix.jbb.infra.request.SnapshotPurgeRequest;
import org.dordetix.jbb.infra.request.SnapshotRequest;
import org.dordetix.jbb.infra.request.StateChangeRequest;
import org.dordetix.jbb.infra.request.StatsRequest;
import org.dordetix.jbb.infra.request.StatsResetRequest;
import org.dordetix.jbb.infra.request.TimeRequest;
import org.dordetix.jbb.infra.request.TimeServerAttachRequest;
import org.dordetix.jbb.infra.request.TransferLogChunkRequest;
import org.dordetix.jbb.infra.response.AgentPropertiesResponse;
import org.dordetix.jbb.infra.response.AttachResponse;
import org.dordetix.jbb.infra.response.BackendPerformanceInfoResponse;
import org.dordetix.jbb.infra.response.CurrentStateResponse;
import org.dordetix.jbb.infra.response.NoPerformanceInfoResponse;
import org.dordetix.jbb.infra.response.SnapshotResponse;
import org.dordetix.jbb.infra.response.StatsResponse;
import org.dordetix.jbb.infra.response.TimeResponse;
import org.dordetix.jbb.infra.response.TxInjectorPerformanceInfoResponse;
import org.dordetix.jbb.infra.snapshot.SnapshotInfo;
import org.dordetix.jbb.infra.states.RunningState;
import org.dordetix.jbb.infra.validation.ValidationResult;
import org.dordetix.jbb.infra.validation.request.ValidationGetSMInventoryRequest;
import org.dordetix.jbb.infra.validation.request.ValidationInventoryRequest;
import org.dordetix.jbb.infra.validation.request.ValidationPropertiesRequest;
import org.dordetix.jbb.infra.validation.response.ValidationPropertiesResponse;
import org.dordetix.jbb.infra.validation.response.ValidationResponse;
import org.dordetix.jbb.infra.validation.response.ValidationSMInventoryResponse;
import org.dordetix.jbb.of.tx.request.InStorePickupProcessMessage;
import org.dordetix.jbb.of.tx.request.ShippingOrderProcessMessage;
import org.dordetix.jbb.reporter.EndOfBlockFrame;
import org.dordetix.jbb.reporter.data.DemoAttachRequest;
import org.dordetix.jbb.reporter.data.DemoRequest;
import org.dordetix.jbb.sm.InstallmentPurchase;
import org.dordetix.jbb.sm.advertisement.IssuedAdvertisement;
import org.dordetix.jbb.sm.coupon.CouponFactory;
import org.dordetix.jbb.sm.coupon.GenericCoupon;
import org.dordetix.jbb.sm.entity.InStorePickupOrder;
import org.dordetix.jbb.sm.entity.ShippingOrder;
import org.dordetix.jbb.sm.tx.request.AdvertisementIssueRequest;
import org.dordetix.jbb.sm.tx.request.AdvertisementRemoveRequest;
import org.dordetix.jbb.sm.tx.request.DiscountIssueRequest;
import org.dordetix.jbb.sm.tx.request.DiscountRemoveRequest;
import org.dordetix.jbb.sm.tx.request.InStorePurchaseRequest;
import org.dordetix.jbb.sm.tx.request.InstallmentPurchaseRequest;
import org.dordetix.jbb.sm.tx.request.MoveInInventoryMessage;
import org.dordetix.jbb.sm.tx.request.MoveoutInventoryRequest;
import org.dordetix.jbb.sm.tx.request.OnlinePurchaseRequest;
import org.dordetix.jbb.sm.tx.request.PaymentRequest;
import org.dordetix.jbb.sm.tx.request.ProductReplenishMessage;
import org.dordetix.jbb.sm.tx.request.ProductReturnRequest;
import org.dordetix.jbb.sm.tx.request.ReserveInventoryRequest;
import org.dordetix.jbb.sm.tx.request.UnreserveInventoryRequest;
import org.dordetix.jbb.sm.tx.response.AdvertisementIssueResponse;
import org.dordetix.jbb.sm.tx.response.DiscountIssueResponse;
import org.dordetix.jbb.sm.tx.response.InventoryDepletedResponse;
import org.dordetix.jbb.sm.tx.response.InventoryResponse;
import org.dordetix.jbb.sm.tx.response.MoveoutInventoryResponse;
import org.dordetix.jbb.sm.tx.response.NotEnoughCreditResponse;
import org.dordetix.jbb.sm.tx.response.ProductResolveFailedResponse;
import org.dordetix.jbb.sm.tx.response.PurchaseResponse;
import org.dordetix.jbb.sm.tx.response.ReserveInventoryResponse;
import org.dordetix.jbb.sm.tx.response.RollbackResponse;
import org.dordetix.jbb.sp.Invoice;
import org.dordetix.jbb.sp.tx.request.SupplyProductMessage;
import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.ReflectionUtils;

@ComplianceTest
public class MarshalTest {

    /**
     * Transport factory, fetched again before every test; testWithTransport asks it for the byte
     * transport of each type.
     */
    private TransportFactory instance;

    /**
     * Runtime classes passed to test during the whole run; static so it builds up across test
     * methods until tearDownClass compares it with expectedKlasses.
     */
    private static Set<Class> actualKlasses;
    /**
     * Every class found implementing Request, Message or Response; tearDownClass removes the
     * covered ones in place, so afterwards it holds only uncovered classes.
     */
    private static Set<Class> expectedKlasses;
    /**
     * Per class, the transport types that test skips for it; only infra and reporter classes get
     * entries, each with the same four XML types.
     */
    private static MultiMap<Class, TransportType> excluded;

    /**
     * Fixtures below are reassigned to new objects by setUp before each test, so one test changing
     * a fixture cannot affect another.
     */
    private Invoice invoice;
    private Receipt receipt;
    private ProfileData profileData;
    private Product product;
    private CustomerProfile profile;
    private IssuedAdvertisement advertisement;
    private HQBusinessReport hqBusinessReport;

    /**
     * Runs once before any test method; test and tearDownClass both depend on the static sets
     * created here.
     */
    @BeforeClass
    public static void setUpClass() {
        // A HashSet drops duplicates, so a class implementing more than one of the three
        // interfaces is still expected only once.
        expectedKlasses = new HashSet<Class>();
        expectedKlasses.addAll(ReflectionUtils.findAllClassesImplementing(Request.class));
        expectedKlasses.addAll(ReflectionUtils.findAllClassesImplementing(Message.class));
        expectedKlasses.addAll(ReflectionUtils.findAllClassesImplementing(Response.class));
        
        excluded = new HashMultiMap<Class, TransportType>();
        // For example, StatsRequest lives in org.dordetix.jbb.infra.request, so its name contains
        // .infra. and all four XML types are excluded for it, while InStorePurchaseRequest in
        // org.dordetix.jbb.sm.tx.request matches neither substring and runs under every transport
        // type.
        for(Class klass : expectedKlasses) {
            //XML does not support infra XML stuff
            if(klass.getName().contains(".infra.") || klass.getName().contains(".reporter.")) {
                // The substring test runs on the fully qualified name, so it matches a class under
                // an infra or reporter package at any depth, such as
                // org.dordetix.jbb.reporter.data.DemoRequest.
                excluded.put(klass, TransportType.XML);
                excluded.put(klass, TransportType.XML_ENCRYPTED);
                excluded.put(klass, TransportType.XML_COMPRESSED);
                excluded.put(klass, TransportType.XML_COMPRESSED_ENCRYPTED);
            }            
        }
        // Starts empty so that only classes passed to test during this run count as covered.
        actualKlasses = new HashSet<Class>();
    }

    /**
     * Runs before each test method, so every test sees fresh fixture objects and a freshly fetched
     * factory.
     */
    @Before
    public void setUp() {
        instance = TransportFactory.getInstance();

        // Invoice with key 123 and two add calls, carried by the SupplierReceiptMessage and
        // ProductReplenishMessage tests.
        invoice = new Invoice(new Invoice.Key(123), "Boo", "Hoo");
        invoice.add(10, 10);
        invoice.add(100, 100);
        
        // BigDecimal.valueOf(13241, 2) is 132.41 and valueOf(89871, 2) is 898.71;
        // BigDecimal.equals compares scale as well as value, so a transport that changed the scale
        // of 2 would fail the equality check.
        HashMultiMap<String, ReceiptLine> receiptLines = new HashMultiMap<String, ReceiptLine>();
        receiptLines.put("SM1", new ReceiptLine(324324, 1231, BigDecimal.valueOf(13241, 2)));
        receiptLines.put("SM2", new ReceiptLine(653611, 7261, BigDecimal.valueOf(89871, 2)));
        // allBc holds the same two numbers passed first to the two ReceiptLine constructors.
        Set<Long> allBc = new HashSet<Long>();
        allBc.add(324324l);
        allBc.add(653611l);
        
        
        // Shared by the PurchaseReceiptMessage, RandomReceiptResponse, PurchaseResponse and both
        // Adjust inventory message tests; the coupon takes new Date(), which differs between tests
        // but is the same in expected and actual of one round trip.
        receipt = new Receipt(1231, "dfasdf", 1231, receiptLines, 
                new HashSet<>(), allBc, 3414l, 
                BigDecimal.valueOf(141, 2), new GenericCoupon(new Date(), 100));
        // One plain entry plus a second ProfileData passed to merge under the key child, so
        // StatsResponse carries one ProfileData built from another.
        profileData = new ProfileData();
        profileData.put("something", "value");
        ProfileData child = new ProfileData();
        child.put("again", "value");
        profileData.merge("child", child);
        
        // Two categories in a set; the Product constructor also receives an empty string, so an
        // empty text value is part of this round trip.
        Set<Category> cats = new HashSet<Category>();
        cats.add(new Category(12));
        cats.add(new Category(18));
        product = new Product(1123123l, "superproduct", BigDecimal.valueOf(3928, 2), 
                165432, 134141, "", cats);
        
        // The coupons come from CouponFactory, and their content is not fixed here; the checks
        // only need the decoded profile to match the one sent.
        profile = new CustomerProfile();
        CouponFactory couponFactory = new CouponFactory();
        profile.addSpecificCoupons(19, couponFactory.createSpecificCoupons(19, 1));
        profile.addGenericCoupon(couponFactory.createGenericCoupon());
        profile.addAdvertisement(123l);
        
        // Advertisement over category 1 with a fixed-size list of three Long values, sent by
        // testSuggestedAdvertisementResponse.
        advertisement = new IssuedAdvertisement(new Category(1), Arrays.asList(1L, 2L, 3L));
        
        // Both SM reports pass several reference arguments as null, the second including its
        // BigDecimal, so null fields must survive encoding and decoding under each byte transport.
        ArrayList<SMBusinessReport> smReportList = new ArrayList<SMBusinessReport>(2);
        SMBusinessReport smBusinessReport = new SMBusinessReport(0, 0, 0, 0, 0, 0, 0, 0, 175, 0, 0d, BigDecimal.valueOf(12345, 2), null, null, "Ooga Booga Emporium", null, null);
        smReportList.add(smBusinessReport);
        smBusinessReport = new SMBusinessReport(0, 0, 0, 99, 0, 0, 0, 0, 0, 0, 12d, null, null, null, "Oooey Gooey Mart", null, null);
        smReportList.add(smBusinessReport);

        // Wraps both SM reports; only testBusinessReportResponse sends it.
        hqBusinessReport = new HQBusinessReport("The Java Business Benchmark Corporation", smReportList);
    }

    /**
     * JUnit runs this once after every test method of the class, so actualKlasses is complete when
     * it is compared.
     */
    @AfterClass
    public static void tearDownClass() {
        // removeAll leaves only the expected classes that no test passed to test.
        expectedKlasses.removeAll(actualKlasses);
        // The message prints the leftover set, naming each uncovered class.
        Assert.assertEquals("Some classes are not covered: " + expectedKlasses, 0, expectedKlasses.size());
    }

    @Test
    public void testPurchaseRequest() {
        // InStorePurchaseRequest with false; testSimulatePurchaseRequest sends the same class with
        // true.
        test(new InStorePurchaseRequest(false));
    }

    @Test
    public void testInstallmentPurchaseRequest() {
        test(new InstallmentPurchaseRequest(false));
    }
    
    @Test
    public void testOnlinePurchaseRequest() {
        test(new OnlinePurchaseRequest(false));
    }
    
    @Test
    public void testCheckAndReserveCreditRequest() {
        test(new CheckAndReserveCreditRequest(1L, BigDecimal.ONE));
    }

    @Test
    public void testCompositeRequest() {
        // Only CompositeRequest itself is recorded as covered; the wrapped OnlinePurchaseRequest
        // is encoded inside it but counts through its own test method.
        test(new CompositeRequest(Collections.<Request>singletonList(new OnlinePurchaseRequest(false))));
    }
    
    @Test
    public void testDrawCreditRequest() {
        test(new DrawCreditRequest(1L, BigDecimal.ONE));
    }
    
    @Test
    public void testRandomReceiptRequest() {
        test(new RandomReceiptRequest());
    }
    
    @Test
    public void testPaymentRequest() {
        test(new PaymentRequest(new Invoice.Key(1341)));
    }
    
    @Test
    public void testProductResolveRequest() {
        test(new ProductResolveRequest(1l));
    }
    
    @Test
    public void testResolveCustomerRequest() {
        test(new ResolveCustomerRequest(1l));
    }
    
    @Test
    public void testSimulatePurchaseRequest() {
        // The true flag gives a second instance of a class already covered, so these three tests
        // add cases but no new coverage entries.
        test(new InStorePurchaseRequest(true));
    }
    
    @Test
    public void testInstallmentSimulatePurchaseRequest() {
        test(new InstallmentPurchaseRequest(true));
    }
    
    @Test
    public void testOnlineSimulatePurchaseRequest() {
        test(new OnlinePurchaseRequest(true));
    }
    
    @Test
    public void testStatsRequest() {
        test(new StatsRequest());
    }
    
    @Test
    public void testStatsResetRequest() {
        test(new StatsResetRequest(ResetMode.STATIC));
    }
    
    @Test
    public void testTimeRequest() {
        test(new TimeRequest(1000L));
    }
    
    @Test
    public void testTimeServerAttachRequest() {
        test(new TimeServerAttachRequest());
    }
    
    @Test
    public void testSupplierReceiptMessage() {
        test(new SupplierReceiptMessage(invoice));
    }
    
    @Test
    public void testPurchaseReceiptMessage() {
        test(new PurchaseReceiptMessage(receipt));
    }
    
    @Test
    public void testNotEnoughCreditResponse() {
        test(new NotEnoughCreditResponse());
    }
    
    @Test
    public void testOkResponse() {
        test(new OkResponse());
    }
    
    @Test
    public void testStatsResponse() {
        test(new StatsResponse(profileData));
    }
    
    @Test
    public void testTimeResponse() {
        test(new TimeResponse(1002L));
    }
    
    @Test
    public void testRandomReceiptResponse() {
        test(new RandomReceiptResponse(receipt));
    }
    
    @Test
    public void testRollbackResponse() {
        test(new RollbackResponse("Nothing"));
    }
    
    @Test
    public void testErrorResponse() {
        // Three constructor forms, two of them carrying a Throwable, so equality after decoding
        // must hold with and without one attached.
        test(new ErrorResponse("Error"));
        test(new ErrorResponse("Error", new Throwable("some error")));
        test(new ErrorResponse(new Throwable("some error")));
    }
    
    @Test
    public void testFailedTransactionResponse() {
        // Same three constructor forms as ErrorResponse, for the failed-transaction response.
        test(new FailedTransactionResponse("Error"));
        test(new FailedTransactionResponse("Error", new Throwable("some error")));
        test(new FailedTransactionResponse(new Throwable("some error")));
    }
    
    @Test
    public void testPurchaseResponse() {
        test(new PurchaseResponse(receipt));
    }
    
    @Test
    public void testSupplyProductMessage() {
        test(new SupplyProductMessage("SM", 1000, 10));
    }
    
    @Test
    public void testInventoryDepletedResponse() {
        test(new InventoryDepletedResponse("Message"));
    }
    
    @Test
    public void testPingRequest() {
        test(new PingRequest());
    }
    
    @Test
    public void testRejectedResponse() {
        test(new RejectedResponse());
    }
    
    @Test
    public void testProductResolveFailedResponse() {
        test(new ProductResolveFailedResponse());
    }
    
    @Test
    public void testLookupResponse() {
        // LookupResponse and RegisterRequest both carry a LocationInfo with host and port 1000.
        test(new LookupResponse("Name", new LocationInfo("localhost", 1000)));
    }

    @Test
    public void testCustomerRefundMessage() {
        test(new CustomerRefundMessage(1000, BigDecimal.ONE));
    }

    @Test
    public void testNullResponse() {
        test(new NullResponse());
    }

    @Test
    public void testAttachRequest() {
        test(new AttachRequest("G1", "JVM1", AgentType.BACKEND));
    }

    @Test
    public void testPerformanceInfoRequest() {
        test(new PerformanceInfoRequest());
    }

    @Test
    public void testProductReturnRequestSM() {
        test(new ProductReturnRequest(false));
    }
    
    @Test
    public void testProcessHQInvoicesRequest() {
        test(new ProcessHQInvoicesRequest());
    }

    @Test
    public void testParametersSetRequest() {
        // Uses the JbbProperties singleton instead of a fixture, so the round trip covers whatever
        // properties it holds when the test runs.
        test(new ParametersSetRequest(JbbProperties.getInstance()));
    }

    @Test
    public void testCompositeResponse() {
        // As with CompositeRequest, only the outer class is recorded; OkResponse is covered by
        // testOkResponse.
        test(new CompositeResponse(Collections.singletonList(new OkResponse())));
    }

    @Test
    public void testAgentPropertiesResponse() {
        test(new AgentPropertiesResponse(JbbProperties.getInstance()));
    }

    @Test
    public void testCustomerResolveResponse() {
        test(new CustomerResolveResponse("HQ"));
    }

    @Test
    public void testTxInjectorPerformanceInfoResponse() {
        test(new TxInjectorPerformanceInfoResponse(new TxInjectorPerformanceData()));
    }

    @Test
    public void testBackendPerformanceInfoResponse() {
        test(new BackendPerformanceInfoResponse(new BackendPerformanceData()));
    }

    @Test
    public void testNoPerformanceInfoResponse() {
        test(new NoPerformanceInfoResponse());
    }

    @Test
    public void testProductReplenishMessage() {
        test(new ProductReplenishMessage(invoice));
    }

    @Test
    public void testCurrentStateRequest() {
        test(new CurrentStateRequest());
    }
    
    @Test
    public void testDefaultParametersRequest() {
        test(new DefaultParametersRequest());
    }
    
    @Test
    public void testAttachResponse() {
        test(new AttachResponse());
    }
    
    @Test
    public void testProductResolveResponse() {
        test(new ProductResolveResponse(product));
    }
    
    @Test
    public void testCompositeMessage() {
        // The cast makes singletonList produce a List of Message, the element type the
        // CompositeMessage constructor is given here.
        test(new CompositeMessage(Collections.singletonList((Message) new CustomerRefundMessage(1000, BigDecimal.ONE))));
    }

    @Test
    public void testRegisterRequest() {
        test(new RegisterRequest("Name", new LocationInfo("localhost", 1000)));
    }

    @Test
    public void testLookupRequest() {
        test(new LookupRequest("Name"));
    }

    @Test
    public void testStateChangeRequest() {
        // StateChangeRequest and CurrentStateResponse are under infra, so only non-XML transports
        // run for them.
        test(new StateChangeRequest(new RunningState(2452)));
    }

    @Test
    public void testCurrentStateResponse() {
        test(new CurrentStateResponse(new RunningState(1452)));
    }

    @Test
    public void testDiscountIssueResponse() {
        test(new DiscountIssueResponse(true));
    }

    @Test
    public void testDiscountIssueRequest() {
        test(new DiscountIssueRequest());
    }

    @Test
    public void testDiscountRemoveRequest() {
        test(new DiscountRemoveRequest());
    }

    @Test
    public void testAdvertisementIssueResponse() {
        test(new AdvertisementIssueResponse(true));
    }

    @Test
    public void testAdvertisementIssueRequest() {
        test(new AdvertisementIssueRequest());
    }

    @Test
    public void testAdvertisementRemoveRequest() {
        test(new AdvertisementRemoveRequest());

    }

    @Test
    public void testInstallmentPurchasePaymentRequest() {
        test(new InstallmentPurchasePaymentRequest());
    }

    @Test
    public void testInstallmentPurchaseVoidMessage() {
        // The void and receipt messages wrap InstallmentPurchase objects built from the same three
        // amounts and different final numbers, 1231 and 994.
        test(new InstallmentPurchaseVoidMessage(new InstallmentPurchase(BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.TEN, 1231)));
    }

    @Test
    public void testInstallmentPurchaseReceiptMessage() {
        test(new InstallmentPurchaseReceiptMessage(new InstallmentPurchase(BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.TEN, 994)));
    }

    @Test
    public void testInstallmentPurchaseVoidRequest() {
        test(new InstallmentPurchaseVoidRequest());
    }

    @Test
    public void testProfileModeRequest() {
        test(new ProfileModeRequest(ProfileMode.INTRUSIVE));
    }

    @Test
    public void testUpdateCustomerProfileRequest() {
        // Both profile tests send the customer profile fixture built in setUp.
        test(new UpdateCustomerProfileRequest(123, profile));
    }

    @Test
    public void testCustomerProfileResponse() {
        test(new CustomerProfileResponse(profile));
    }

    @Test
    public void testGetCustomerProfileRequest() {
        test(new GetCustomerProfileRequest(123L));
    }

    @Test
    public void testFindCustomerZipResponse() {
        test(new FindCustomerZipResponse("78701"));
    }

    @Test
    public void testInventoryResponse() {
        test(new InventoryResponse(12138219043L, 113));
    }

    @Test
    public void testReserveInventoryResponse() {
        test(new ReserveInventoryResponse(2913411L, 15));
    }

    @Test
    public void testStoreOrderMessage() {
        test(new StoreOrderMessage(new InStorePickupOrder(11399)));
    }

    @Test
    public void testOnlineOrderProcessRequest() {
        test(new OnlineOrderProcessRequest(true));
    }

    @Test
    public void testInStorePickupProcessMessage() {        
        test(new InStorePickupProcessMessage(new InStorePickupOrder(1781723L)));
    }

    @Test
    public void testFindCustomerZipRequest() {
        test(new FindCustomerZipRequest(1L));
    }

    @Test
    public void testMoveInInventoryMessage() {
        test(new MoveInInventoryMessage(131431234L, 11415));
    }

    @Test
    public void testMoveoutInventoryRequest() {
        test(new MoveoutInventoryRequest(924301271L, 12381));
    }

    @Test
    public void testReserveInventoryRequest() {
        test(new ReserveInventoryRequest(174021l, 181735));
    }

    @Test
    public void testCustomerRatingProductResolveResponse() {
        test(new CustomerRatingProductResolveResponse(2134718937L));
        // in case when customer does not have any purchased product
        test(new CustomerRatingProductResolveResponse(null));
    }

    @Test
    public void testCustomerProductReviewMessage() {
        // The review and shipping messages wrap ShippingOrder objects built from the same values.
        test(new CustomerProductReviewMessage(new ShippingOrder(18719571851L, "78701")));
    }

    @Test
    public void testMoveoutInventoryResponse() {
        test(new MoveoutInventoryResponse(1715987321849L, 13215));
    }

    @Test
    public void testShippingOrderProcessMessage() {
        test(new ShippingOrderProcessMessage(new ShippingOrder(18719571851L, "78701")));
    }

    @Test
    public void testDemoAttachRequest() {
        test(new DemoAttachRequest());
    }

    @Test
    public void testDemoRequest() {
        // DemoRequest and DemoAttachRequest are under reporter, so their XML transport types are
        // skipped.
        test(new DemoRequest(new EndOfBlockFrame()));
    }
    
    @Test
    public void testUnreserveInventoryRequest() {
        test(new UnreserveInventoryRequest(1139813122L, 14518094));
    }

    @Test
    public void testCustomerRatingProductResolveRequest() {
        test(new CustomerRatingProductResolveRequest(1213));
    }

    @Test
    public void testShutdownReqest() {
        test(new ShutdownRequest());
    }

    @Test
    public void testAssociativityOfCategoryRequest() {
        test(new AssociativityOfCategoryRequest("smName", true));
    }

    @Test
    public void testInventoryValueRequest() {
        test(new InventoryValueRequest("sm name", false));
    }

    @Test
    public void testInventoryValueResponse() {
        test(new InventoryValueResponse(BigDecimal.TEN));
    }

    @Test
    public void testAssociativityOfProductRequest() {
        test(new AssociativityOfProductRequest("smName", true));
    }

    @Test
    public void testCustomerBuyingBehaviorRequest() {
        test(new CustomerBuyingBehaviorRequest("smName", false));
    }

    @Test
    public void testGetSuggestedAdvertisementRequest() {
        test(new GetSuggestedAdvertisementRequest("smName"));
    }

    @Test
    public void testSuggestedAdvertisementResponse() {
        test(new SuggestedAdvertisementResponse(advertisement));
    }

    @Test
    public void testNoDataForDataMiningResponse() {
        test(new NoDataForDataMiningResponse());
    }

    @Test
    public void testBusinessReportRequest() {
        test(new BusinessReportRequest("smName", false));
    }

    @Test
    public void testBusinessReportResponse() {
        test(new BusinessReportResponse(hqBusinessReport));
    }

    @Test
    public void testGetProductReviewScoreRequest() {
        test(new GetProductReviewScoreRequest(100L));
    }

    @Test
    public void testProductReviewScoreResponse() {
        test(new ProductReviewScoreResponse(124));
    }

    @Test
    public void testAdjustSupermarketInventoryMessage() {
        // Both Adjust messages send the shared receipt with direction IN.
        test(new AdjustSupermarketInventoryMessage(receipt, HQ.SMInventoryDirection.IN));
    }

    @Test
    public void testAdjustHeadQuarterInventoryMessage() {
        test(new AdjustHeadQuarterInventoryMessage(receipt, HQ.SMInventoryDirection.IN));
    }

    @Test
    public void testAcceptedResponse() {
        test(new AcceptedResponse());
    }

    @Test
    public void testHeartbeatMessage() {
        test(new HeartbeatMessage());
    }

    @Test
    public void testSnapshotRequest() {
        test(new SnapshotRequest());
    }

    @Test
    public void testSnapshotCommitRequest() {
        test(new SnapshotCommitRequest());
    }

    @Test
    public void testSnapshotPurgeRequest() {
        test(new SnapshotPurgeRequest());
    }

    @Test
    public void testSnapshotResponse() {
        // A list holding one SnapshotInfo, so a collection of nested objects is part of the
        // response.
        test(new SnapshotResponse(Arrays.asList(new SnapshotInfo("test", 42))));
    }

    @Test
    public void testValidationGetSMInventoryRequest() {
        test(new ValidationGetSMInventoryRequest("smName"));
    }

    @Test
    public void testValidationInventoryRequest() {
        test(new ValidationInventoryRequest());
    }

    @Test
    public void testValidationPropertiesRequest() {
        test(new ValidationPropertiesRequest());
    }

    @Test
    public void testValidationResponse() {
        test(new ValidationResponse(ValidationResult.ERROR, "Error message"));
    }

    @Test
    public void testValidationSMInventoryResponse() {
        // Map.equals compares keys with equals and Long never equals Integer, so the decoded map
        // must keep 555 as a Long key and 1 as an Integer value to match.
        Map<Long, Integer> s = new HashMap<Long, Integer>();
        s.put(555L, 1);
        test(new ValidationSMInventoryResponse(s));
    }

    @Test
    public void testValidationPropertiesResponse() {
        test(new ValidationPropertiesResponse(ValidationResult.WARNING, "Warning message"));
    }

    @Test
    public void testTransferLogChunkRequest() {
        // The frame carries a raw three-element byte array; since the request is under infra, only
        // non-XML byte transports encode it.
        test(new TransferLogChunkRequest("agent", new TransferLogsAgent.Frame(new byte[] {0, 1, 2}, TransferLogsAgent.TransferFileType.LOG)));
    }


    /**
     * Records the runtime class, then runs testWithTransport for each TransportType in declaration
     * order, skipping the types listed in excluded for that class.
     */
    private void test(Object expected) {
        // Recorded before any round trip, so a class counts as covered even when an assertion
        // below fails; that failure still fails the calling test method.
        actualKlasses.add(expected.getClass());

        // allOf picks up every TransportType constant, so a constant added to the enum is tried by
        // every test without changes here.
        EnumSet<TransportType> types = EnumSet.allOf(TransportType.class);
        for(TransportType type : types) {
            // The lookup uses the exact runtime class, so exclusions follow getClass rather than
            // the declared parameter type.
            if(!excluded.get(expected.getClass()).contains(type)) {
                testWithTransport(expected, type);
            }
        }
    }

    private void testWithTransport(Object expected, TransportType type) {
            // Only types reporting isByte are exercised; for any other type the method returns
            // without encoding or asserting.
            if (type.isByte()) {
                // One transport instance both encodes and decodes, so each type is checked only
                // against itself.
                Transport<Object, Data> transport = instance.getByteTransport(type);
                Data data = transport.convertDown(expected);
                Object actual = transport.convertUp(data);
                // The message names the class and transport type so a failure shows which pair
                // broke.
                Assert.assertEquals(expected.getClass() + " failed with " + type, expected, actual);
                // Runs only after equals has passed; the [DEEP] tag in the message tells which of
                // the two checks failed.
                Assert.assertTrue(expected.getClass() + " failed with " + type + " [DEEP]", DeepEquals.deepEquals(expected, actual));
            }

    }
}
