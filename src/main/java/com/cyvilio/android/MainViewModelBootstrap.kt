package com.cyvilio.android

import com.cyvilio.android.data.ProductEntity
import org.json.JSONObject

// Readers for the answers the view model turns into AppUiState. Keys follow the field names.

internal fun JSONObject?.jsonRows(key: String): List<JSONObject> =
    this?.optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull(array::optJSONObject) }.orEmpty()

internal fun JSONObject?.jsonTexts(key: String): List<String> =
    this?.optJSONArray(key)?.let { array -> (0 until array.length()).map(array::optString).filter(String::isNotBlank) }.orEmpty()

internal fun tableFrom(row: JSONObject) = TableSummary(
    row.optInt("id"), row.optString("code"), row.optString("name"), row.optInt("capacity"), row.optString("status", "free"),
    row.optString("updatedAt"), row.optString("openedAt"), row.optString("openedByOperatorName"), row.optString("openedByDeviceName"),
    row.optString("openedSource"), row.optLong("originalTotalCents"), row.optLong("paidCents"), row.optLong("remainingCents"), row.optInt("itemCount"),
    row.jsonRows("items").map { TableItemSummary(it.optString("catalogKey"), it.optString("name"), it.optDouble("quantity", 0.0), it.optLong("unitPriceCents"), it.optLong("totalCents")) },
    row.optBoolean("ownedByCurrentOperator"), row.optBoolean("canCharge"), row.optString("printTargetDeviceId"), row.optString("printTargetDeviceName"),
    row.optBoolean("printTargetOnline"), row.optBoolean("printTargetCashOpen")
)

internal fun saleFrom(row: JSONObject): SaleSummary {
    val total = row.optLong("totalCents")
    return SaleSummary(
        row.optString("id"), row.optString("number"), total, row.optString("paymentMethod"), row.optString("origin"), row.optString("soldAt"),
        row.optString("operatorName"), row.optString("deviceName"), row.optString("status"), row.optLong("grossCents", total),
        row.optLong("discountCents"), row.optLong("costCents"), row.optLong("feeCents"), row.optLong("taxCents"), row.optLong("netCents", total),
        row.optLong("profitCents"), row.optString("customerName"), row.optString("fiscalStatus"), row.optString("fiscalNumber"),
        row.optString("fiscalAccessKey"), row.optString("deviceId"), row.optBoolean("canCancel")
    )
}

internal fun contactFrom(row: JSONObject) = BusinessContact(
    row.optString("id"), row.optString("name"), row.optString("document"), row.optString("phone"), row.optString("email"),
    CustomerAddress168.from(row), row.optString("lastPurchaseAt"), row.optInt("purchaseCount"), row.optLong("purchasedCents"), row.optLong("balanceCents")
)

internal fun printTargetFrom(row: JSONObject) = PrintTargetOption(
    row.optString("id"), row.optString("name"), row.optBoolean("online"), row.optBoolean("isHost"), row.optBoolean("cashOpen"),
    row.optBoolean("availableForPrint", row.optBoolean("online") && row.optBoolean("cashOpen")), row.optString("operatorName"), row.optString("description")
)

internal fun deviceFrom(row: JSONObject) = DeviceOption(
    row.optString("id"), row.optString("name", "Dispositivo"), row.optString("platform", "windows"), row.optString("appBuild"),
    row.optBoolean("isHost"), row.optBoolean("isCurrent"), row.optBoolean("online"), row.optBoolean("cashOpen"), row.optString("operatorName"),
    row.optString("currentScreen"), row.optString("lastSeenAt"), row.optBoolean("canRemove"), row.optString("description"), row.optInt("seatNumber")
)

internal fun employeesFrom(response: JSONObject) = response.jsonRows("employees").map {
    EmployeeSummary(it.optString("id"), it.optString("name", "Funcionário"), it.optString("role", "operator"), it.jsonTexts("permissions").toSet(), it.optBoolean("active", true), it.optBoolean("pinConfigured", false))
}

internal fun productInsightFrom(product: ProductEntity, response: JSONObject): ProductInsight {
    val transactions = response.jsonRows("transactions").map {
        ProductTransactionSummary(
            it.optString("saleNumber"), it.optDouble("quantity", 0.0), it.optString("unit"), it.optLong("totalCents"), it.optLong("costCents"),
            it.optLong("profitCents"), it.optString("soldAt"), it.optString("operatorName"), it.optString("deviceName"), it.optString("paymentMethod"),
            it.optString("status"), it.optBoolean("cancelled")
        )
    }
    return ProductInsight(
        product, response.optInt("transactionCount", transactions.size), response.optDouble("quantity", transactions.sumOf { it.quantity }),
        response.optLong("revenueCents", transactions.sumOf { it.totalCents }), response.optLong("costCents", transactions.sumOf { it.costCents }),
        response.optLong("profitCents", transactions.sumOf { it.profitCents }), transactions
    )
}

internal fun imageLibraryFrom(response: JSONObject) = response.jsonRows("products").flatMap { product ->
    product.jsonRows("images").map { image ->
        ImageLibraryOption(
            image.optString("sha256", image.optString("imageSha256")), image.optString("imageUrl").ifBlank { image.optString("image_url") },
            image.optString("productName", product.optString("productName", product.optString("name"))),
            image.optString("productCode", product.optString("productCode", product.optString("barcode"))),
            image.optString("category", product.optString("category"))
        )
    }
}

internal fun appUpdateFrom(manifest: JSONObject): AppUpdateInfo {
    val current = AppUpdateInfo()
    val latestCode = manifest.optInt("latestVersionCode")
    return current.copy(
        latestVersion = manifest.optString("latestVersion"), latestVersionCode = latestCode,
        downloadUrl = manifest.optString("downloadUrl").ifBlank { current.downloadUrl }, notes = manifest.optString("notes"),
        publishedAt = manifest.optString("publishedAt"), signed = manifest.optBoolean("signed"), sha256 = manifest.optString("sha256"),
        updateAvailable = latestCode > current.currentVersionCode
    )
}

/** Fills the state from the bootstrap answer; what the answer leaves out keeps its current value. */
internal fun AppUiState.withBootstrap(data: JSONObject): AppUiState {
    val company = data.optJSONObject("company")
    val business = data.optJSONObject("business")
    val customers = if (business?.has("customers") == true) business.jsonRows("customers").map(::contactFrom) else this.customers
    return copy(
        companyName = company?.optString("name").orEmpty().ifBlank { companyName },
        companyDetails = company ?: companyDetails,
        businessModule = data.optString("businessModule", businessModule),
        deviceRole = data.optString("deviceRole", deviceRole),
        // The repository treats a cash entry in the answer as the open register.
        cashOpen = data.optJSONObject("cash") != null,
        operationMode = data.optString("operationMode", operationMode),
        waiterShift = data.optJSONObject("waiterShift"),
        fiscalVisible = data.optBoolean("fiscalVisible", fiscalVisible),
        fiscalReady = data.optBoolean("fiscalReady", fiscalReady),
        fiscal = data.optJSONObject("fiscal") ?: fiscal,
        fiscalTrainingMode = data.optBoolean("fiscalTrainingMode", fiscalTrainingMode),
        fiscalCheckoutSupported = data.optBoolean("fiscalCheckoutSupported", fiscalCheckoutSupported),
        allowNegativeStock = data.optBoolean("allowNegativeStock", allowNegativeStock),
        paymentProvider = data.optJSONObject("pix")?.optString("provider") ?: paymentProvider,
        permissions = if (data.has("permissions")) data.jsonTexts("permissions").toSet() else permissions,
        navigation = if (data.has("navigation")) data.jsonTexts("navigation") else navigation,
        paymentMethods = if (data.has("paymentMethods")) data.jsonRows("paymentMethods").map {
            PaymentMethodOption(it.optString("id"), it.optString("kind"), it.optString("label"), it.optBoolean("requiresCustomer"), it.optBoolean("quickAccess"))
        } else paymentMethods,
        recentSales = if (data.has("recentSales")) data.jsonRows("recentSales").map(::saleFrom) else recentSales,
        analytics = data.optJSONObject("analytics") ?: analytics,
        printTargets = if (data.has("printTargets")) data.jsonRows("printTargets").map(::printTargetFrom) else printTargets,
        devices = if (data.has("devices")) data.jsonRows("devices").map(::deviceFrom) else devices,
        defaultPrintTargetId = data.optString("defaultPrintTargetId", defaultPrintTargetId),
        modules = if (data.has("modules")) data.jsonRows("modules").map { ModuleOption(it.optString("id"), it.optString("label"), it.optString("screen")) } else modules,
        customers = customers,
        suppliers = if (business?.has("suppliers") == true) business.jsonRows("suppliers").map(::contactFrom) else suppliers,
        financeEntries = if (business != null) mergeFinancePending(parseFinance(business, customers), financeEntries) else financeEntries,
        categories = if (business?.has("categories") == true) business.jsonRows("categories").map {
            CategorySummary(it.optString("id"), it.optString("name"), it.optString("description"), it.optString("color", "#2563eb"), it.optBoolean("active", true))
        } else categories,
        purchaseList = if (business?.has("purchases") == true) business.jsonRows("purchases").map {
            PurchaseSummary(it.optString("id"), it.optString("productId"), it.optString("catalogKey"), it.optString("name"), it.optDouble("quantity", 0.0), it.optLong("unitCostCents"), it.optString("status", "open"))
        } else purchaseList,
        storefront = data.optJSONObject("storefront") ?: storefront,
        subscriptionBlocked = data.optBoolean("subscriptionBlocked", subscriptionBlocked),
        hardBlocked = data.optBoolean("hardBlocked", hardBlocked),
        subscription = data.optJSONObject("subscription") ?: subscription,
        billingAdminAuthorized = data.optBoolean("billingAdminAuthorized", billingAdminAuthorized),
        autoPartsPreferences = data.optJSONObject("autoPartsPreferences") ?: autoPartsPreferences,
    )
}
