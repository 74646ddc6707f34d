CREATE DATABASE IF NOT EXISTS gestor_infracciones;

CREATE TABLE IF NOT EXISTS gestor_infracciones.infracciones (
    id INT AUTO_INCREMENT PRIMARY KEY,
    nro_compra VARCHAR(50) NOT NULL,
    sin_infraccion BOOLEAN NOT NULL
);
