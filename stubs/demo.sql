-- The instance "demo" of the stand-in service. The database shop has one table; public, the
-- default schema, is the database with no tables.
CREATE SCHEMA shop;
CREATE TABLE shop.items (id INT PRIMARY KEY, name VARCHAR(50), price DECIMAL(8, 2));
INSERT INTO shop.items VALUES (1, 'bow', 120.50), (2, 'arrow', 3.25), (3, 'target', NULL);
