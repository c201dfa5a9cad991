// Stands in for the platform's br.com.meldaria.hubclient.HubClient: the client of the vendor's service hub (plain stand-in: reaches no server).
package br.com.meldaria.hubclient;

public class HubClient {

	/** No hub is reached: the answer is an empty response whose code is zero. */
	public HubClientResponse execute(HubClientRequest request) throws Exception {
		return new HubClientResponse();
	}
}
