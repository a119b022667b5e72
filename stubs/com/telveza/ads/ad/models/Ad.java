// Stand-in for the ad SDK's ad model: the placeholder ad carries no data.
package com.telveza.ads.ad.models;

public class Ad {
}
