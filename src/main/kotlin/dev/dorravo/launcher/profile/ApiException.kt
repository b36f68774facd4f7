package dev.dorravo.launcher.profile

/** Ошибка API сайта с текстом для игрока. */
class ApiException(message: String) : Exception(message)

/** Сессия кабинета истекла или токен отклонён (HTTP 401). */
class UnauthorizedException : Exception("Сессия истекла — войдите снова")
