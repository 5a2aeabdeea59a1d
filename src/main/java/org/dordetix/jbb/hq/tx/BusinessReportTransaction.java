/*
 * Computes one supermarket's report from three storage reads: the latest receipts give sold
 * quantities, visits per customer, total sales and coupon counts; the latest invoices give
 * replenished quantities; the inventory mirror gives stocked products and items. The multisets
 * then pick the best, least and most replenished barcodes and the most frequent customer, each
 * resolved through storage into an SMBusinessReport. The report is built on every call, but only a
 * non-saturating request returns it, wrapped as a single-entry company report under the HQ's name.
 */
package org.dordetix.jbb.hq.tx;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.dordetix.jbb.core.collections.HashMultiSet;
import org.dordetix.jbb.core.collections.MultiSet;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.db.Storage;
import org.dordetix.jbb.hq.entity.HQBusinessReport;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.entity.ReceiptLine;
import org.dordetix.jbb.hq.entity.SMBusinessReport;
import org.dordetix.jbb.hq.tx.request.BusinessReportRequest;
import org.dordetix.jbb.hq.tx.response.BusinessReportResponse;
import org.dordetix.jbb.sp.Invoice;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Reports the business of a supermarket from the latest receipts, the latest supplier invoices and
 * the mirror of its stock. A saturating request only needs the work done, so it gets a plain
 * success.
 */
public class BusinessReportTransaction extends AbstractTransaction {
    private final HQ hq;
    private final String smName;
    private final boolean saturate;

    public BusinessReportTransaction(final HQ hq, final BusinessReportRequest incoming, final TransactionContext ctx) {
        super(ctx);
        this.hq = hq;
        this.smName = incoming.getSmName();
        this.saturate = incoming.isSaturate();
    }

    @Override
    public Response execute() {
        Storage storage = hq.getStorage();
        // The number of receipts read is capped by the data-mining property, so the figures cover
        // that window rather than the full history.
        List<Receipt> receipts = storage.getLatestReceipts(smName,
                JbbProperties.getInstance().getNumberOfReceiptsForDataMining());
        MultiSet<Long> sold = new HashMultiSet<>();
        MultiSet<Long> visits = new HashMultiSet<>();
        // Null, not zero, when there are no receipts, so an idle supermarket reports no sales
        // figure; otherwise it starts at zero so the add below never meets null.
        BigDecimal totalSales = receipts.isEmpty() ? null : BigDecimal.ZERO;
        long genericCoupons = 0;
        long specificCoupons = 0;
        for (Receipt receipt : receipts) {
            visits.add(receipt.getCustomerId());
            // Only lines keyed by this supermarket's name are summed; lines on the same receipt
            // that were taken from another supermarket's stock are left out, though the receipt's
            // visit and coupons still count.
            for (ReceiptLine line : receipt.getLines().get(smName)) {
                // Adds quantity copies, so sold.size() is items and elementSet().size() is
                // distinct products; lines (A,2), (B,1), (A,3) give 6 items and 2 products.
                sold.add(line.getBarcode(), line.getQuantity());
                totalSales = totalSales.add(line.getAmount());
            }
            // At most one generic coupon per receipt, counted when present.
            genericCoupons += receipt.getGenericCoupon() == null ? 0 : 1;
            // A null coupon set counts as zero.
            specificCoupons += receipt.getSpecificCoupons() == null ? 0 : receipt.getSpecificCoupons().size();
        }
        MultiSet<Long> replenished = new HashMultiSet<>();
        List<Invoice> invoices = storage.getLatestInvoices(smName);
        for (Invoice invoice : invoices) {
            for (long barcode : invoice.getBarcodes()) {
                // Weighted by invoiced quantity, so replenished.size() is the total units
                // replenished across all invoices.
                replenished.add(barcode, invoice.getQuantity(barcode));
            }
        }
        long inventoryProducts = 0;
        long inventoryItems = 0;
        Map<Long, AtomicLong> mirror = storage.getInventoryMirror(smName);
        // A supermarket without a mirror reports zero for both inventory figures.
        if (mirror != null) {
            for (AtomicLong quantity : mirror.values()) {
                // Only positive quantities count as stocked products, yet every quantity is added
                // to items; quantities 5, 0 and -1 give 1 product and 4 items.
                inventoryProducts += quantity.get() > 0 ? 1 : 0;
                inventoryItems += quantity.get();
            }
        }
        // Each ranking asks for the top one; an empty list from any of them becomes a null field
        // in the report.
        List<Long> best = DataMining.mostFrequent(sold, 1);
        List<Long> least = DataMining.leastFrequent(sold, 1);
        List<Long> mostReplenished = DataMining.mostFrequent(replenished, 1);
        List<Long> bestCustomer = DataMining.mostFrequent(visits, 1);
        // The average is items sold over receipts, 0 with no receipts; 6 items over 4 receipts
        // gives 1.5. customerCount is distinct customers, not visits.
        SMBusinessReport report = new SMBusinessReport(receipts.size(), sold.size(), visits.elementSet().size(),
                sold.elementSet().size(), invoices.size(), replenished.size(), genericCoupons, specificCoupons,
                inventoryProducts, inventoryItems, receipts.isEmpty() ? 0d : (double) sold.size() / receipts.size(),
                totalSales, best.isEmpty() ? null : storage.getProduct(best.get(0)),
                least.isEmpty() ? null : storage.getProduct(least.get(0)), smName,
                mostReplenished.isEmpty() ? null : storage.getProduct(mostReplenished.get(0)),
                bestCustomer.isEmpty() ? null : storage.getCustomer(bestCustomer.get(0)));
        // Reached after all storage reads, so a saturating request does the same work and only
        // drops the report from the reply.
        if (saturate) {
            return new OkResponse();
        }
        return new BusinessReportResponse(new HQBusinessReport(hq.getName(), Collections.singletonList(report)));
    }

    @Override
    public String toString() {
        return "BusinessReportTx: sm=" + smName;
    }
}
