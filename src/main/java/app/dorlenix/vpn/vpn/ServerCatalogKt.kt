@file:JvmName("ServerCatalogKt")

package app.dorlenix.vpn.vpn

val VlessServer.protocolTitle: String
    get() {
        val profile = when (security) {
            "reality" -> "Reality"
            "tls" -> "TLS"
            else -> "Без TLS"
        }
        val transport = when (network) {
            "ws" -> "WebSocket"
            "tcp" -> "TCP"
            "grpc" -> "gRPC"
            "xhttp" -> "XHTTP"
            else -> network.uppercase()
        }
        return "$profile · $transport"
    }
