/*
 * Test uplink that answers SM requests locally instead of sending them anywhere. Profile requests
 * get an empty CustomerProfile, and customer resolution gets the configured HQ name. Product
 * resolution is looked up in the supplied product list, and both credit requests get an
 * OkResponse. Supply-product and purchase-receipt messages are recorded in arrival order for
 * inspection through getMessages. Any other request or message throws IllegalStateException. The
 * target name and tier are ignored throughout.
 */
package org.dordetix.jbb.sm;

import java.util.ArrayList;
import java.util.List;

import org.dordetix.jbb.core.comm.Message;
import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.fixtures.NoCommExpectedUplink;
import org.dordetix.jbb.hq.entity.CustomerProfile;
import org.dordetix.jbb.hq.entity.Product;
import org.dordetix.jbb.hq.tx.request.CheckAndReserveCreditRequest;
import org.dordetix.jbb.hq.tx.request.DrawCreditRequest;
import org.dordetix.jbb.hq.tx.request.GetCustomerProfileRequest;
import org.dordetix.jbb.hq.tx.request.ProductResolveRequest;
import org.dordetix.jbb.hq.tx.request.PurchaseReceiptMessage;
import org.dordetix.jbb.hq.tx.request.ResolveCustomerRequest;
import org.dordetix.jbb.hq.tx.response.CustomerProfileResponse;
import org.dordetix.jbb.hq.tx.response.CustomerResolveResponse;
import org.dordetix.jbb.hq.tx.response.ProductResolveResponse;
import org.dordetix.jbb.sp.tx.request.SupplyProductMessage;

public class FakeSMUplink extends NoCommExpectedUplink {

  private final String hqName;
  private final List<Product> productList;
  /**
   * Collects accepted messages in the order sendMessage received them.
   */
  private final List<Message> messages;

  public FakeSMUplink(String hqName, List<Product> productList) {
    super();
    this.hqName = hqName;
    this.productList = productList;
    this.messages = new ArrayList<Message>();
  }

  @Override
  public Response sendRequest(String targetName, int tier, Request request) {
    if (request instanceof GetCustomerProfileRequest) {
      return new CustomerProfileResponse(new CustomerProfile());
    } else if (request instanceof ResolveCustomerRequest) {
      return new CustomerResolveResponse(hqName);
    } else if (request instanceof ProductResolveRequest) {
      // A linear search where the first product with a matching barcode wins; a barcode absent
      // from the list throws below rather than returning a failure response.
      long barcode = ((ProductResolveRequest) request).getBarcode();
      for (Product p : productList) {
        if (p.getBarcode() == barcode) {
          return new ProductResolveResponse(p);
        }
      }
      throw new IllegalStateException("Product is not found " + request);
    } else if (request instanceof CheckAndReserveCreditRequest) {
      return new OkResponse();
    } else if (request instanceof DrawCreditRequest) {
      return new OkResponse();
    }
    throw new IllegalStateException("Unexpected request: " + request);
  }

  @Override
  public void sendMessage(String targetName, int tier, Message message) {
    if (message instanceof SupplyProductMessage) {
      messages.add(message);
    } else if (message instanceof PurchaseReceiptMessage) {
      messages.add(message);
    } else {
      throw new IllegalStateException("Unexpected message: " + message);
    }
  }

  /**
   * Returns the field itself, so callers see later messages and can modify the recorded list.
   */
  public List<Message> getMessages() {
    return messages;
  }

}
